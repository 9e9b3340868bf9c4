/*
 * Drives the mod's weapons through the use, release and attack actions and checks what each leaves
 * behind. The checks read the item's custom data, the player's persistent data and effects, the
 * cooldowns, and the spawned arrows. Covered here are the singularity scythe's shield and swing,
 * the force gauntlet's block, the fireblaster's main-hand flag, the creative cooldown reset,
 * infinite torment's kill and its sneaking removal, and the vortex vanguard's release. data reads
 * a copy of a stack's custom data, so a missing component gives an empty compound and the getters
 * fall back to their defaults.
 */
package net.lanvirel.item;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.entity.SpiderLurkerEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModMobEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WeaponsTest {
	static final Object START = LanvirelStart.LOADER;

	@AfterEach
	void disconnect() {
		LanvirelStart.disconnect();
	}

	private static CompoundTag data(ItemStack stack) {
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
	}

	// the user clicks the attack key with nothing under the crosshair and lets go; the server takes the swing in its next tick
	@Test
	void scytheRightClickShieldsThenHitAndSwingTrackTheTarget() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = LanvirelStart.join(server, level);
		ItemStack scythe = new ItemStack(LanvirelModItems.SINGULARITY_SCYTHE.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, scythe);

		LanvirelStart.use(server, InteractionHand.MAIN_HAND);
		assertTrue(player.isUsingItem());
		// The right click both starts the use and puts the scythe on cooldown.
		assertTrue(player.getCooldowns().isOnCooldown(scythe));
		// The right click stores 20 under shield_scythe in the scythe's own custom data.
		assertEquals(20.0, data(scythe).getDoubleOr("shield_scythe", 0), 1e-9);
		MobEffectInstance shield = player.getEffect(LanvirelModMobEffects.INVINCIBILITY_TEMP);
		// ten ticks, one gone in the player's tick after the click
		assertEquals(9, shield.getDuration());

		SpiderLurkerEntity target = LanvirelModEntities.SPIDER_LURKER.get().create(level, EntitySpawnReason.COMMAND);
		// The attack runs inside a server tick, and the scythe records the target's UUID against a
		// second hit on it.
		LanvirelStart.onNextTick(server, () -> player.attack(target));
		assertEquals(target.getStringUUID(), data(scythe).getStringOr("prevent_double_uuid", ""));
		LanvirelStart.clickAttack(server);
		// The swing from clickAttack clears the recorded UUID back to an empty string.
		assertEquals("", data(scythe).getStringOr("prevent_double_uuid", "?"));
		// the swing's attack waits for the right click's cooldown
		server.tick();
		// The swing has not started its animation yet, because the right click's cooldown is still
		// running.
		assertFalse(player.getPersistentData().contains("sing_scythe_anim"));
		// After 200 more ticks the cooldown has lapsed, so the next swing starts the animation at
		// 10 and puts the scythe on cooldown again.
		for (int i = 0; i < 200; i++)
			server.tick();
		LanvirelStart.clickAttack(server);
		server.tick();
		assertEquals(10.0, player.getPersistentData().getDoubleOr("sing_scythe_anim", 0), 1e-9);
		assertTrue(player.getCooldowns().isOnCooldown(scythe));
	}

	@Test
	void gauntletBlocksOrFiresAndBlasterFlagFollowsTheMainHand() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = LanvirelStart.join(server, level);
		ItemStack gauntlet = new ItemStack(LanvirelModItems.FORCE_GAUNTLET.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, gauntlet);
		// a right click blocks, and the block is not extended by another; a swing while blocking does not fire (one without
		// does: PlayerActionsTest)
		LanvirelStart.use(server, InteractionHand.MAIN_HAND);
		assertTrue(player.getPersistentData().getBooleanOr("usinggauntlet", false));
		// The first right click gives 14 ticks of blocking.
		assertEquals(14, player.getEffect(LanvirelModMobEffects.BLOCKING_EFFECT).getDuration());
		LanvirelStart.use(server, InteractionHand.MAIN_HAND);
		// The second right click finds the effect at 13, one tick used and not renewed back to 14.
		assertEquals(13, player.getEffect(LanvirelModMobEffects.BLOCKING_EFFECT).getDuration());
		LanvirelStart.clickAttack(server);
		server.tick();
		// A swing while blocking leaves firegauntlet unset.
		assertFalse(player.getPersistentData().getBooleanOr("firegauntlet", false));

		ItemStack blaster = new ItemStack(LanvirelModItems.FORMIC_FIREBLASTER.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, blaster);
		LanvirelStart.use(server, InteractionHand.MAIN_HAND);
		assertTrue(player.isUsingItem());
		// Using the blaster from the main hand tags the stack with mainhand true and sets usingff
		// on the player.
		assertTrue(data(blaster).getBooleanOr("mainhand", false));
		assertTrue(player.getPersistentData().getBooleanOr("usingff", false));
		LanvirelStart.release(server);
		// Releasing the use clears usingff.
		assertFalse(player.getPersistentData().getBooleanOr("usingff", true));
		// moved to the off hand by the swap-hands key: tagged as such, and the firing flag is dropped
		LanvirelStart.use(server, InteractionHand.MAIN_HAND);
		// The swap-hands key is held for one client tick, and the server tick after it handles the
		// swap.
		Minecraft.getInstance().options.keySwapOffhand.setDown(true);
		Minecraft.getInstance().tick();
		Minecraft.getInstance().options.keySwapOffhand.setDown(false);
		server.tick();
		assertFalse(data(blaster).getBooleanOr("mainhand", true));
		assertFalse(player.getPersistentData().getBooleanOr("usingff", true));
	}

	@Test
	void creativeResetLetsEveryCarriedCooldownLapseNextTick() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = LanvirelStart.join(server, level);
		ItemStack scythe = new ItemStack(LanvirelModItems.SINGULARITY_SCYTHE.get()), helmet = new ItemStack(LanvirelModItems.IMMORTAL_HELMET.get());
		player.getInventory().setItem(5, scythe);
		player.setItemSlot(EquipmentSlot.HEAD, helmet);
		// Two item cooldowns of 200 ticks and an inherent power cooldown of 300 are set, so the
		// reset has something to clear on each.
		player.getCooldowns().addCooldown(scythe, 200);
		player.getCooldowns().addCooldown(helmet, 200);
		player.getData(net.lanvirel.network.LanvirelModVariables.PLAYER_VARIABLES).inherent_power_cooldown = 300;
		ItemStack reset = new ItemStack(LanvirelModItems.CREATIVE_COOLDOWN_RESET.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, reset);
		LanvirelStart.use(server, InteractionHand.MAIN_HAND);
		assertEquals(0, player.getData(net.lanvirel.network.LanvirelModVariables.PLAYER_VARIABLES).inherent_power_cooldown);
		assertFalse(player.getCooldowns().isOnCooldown(scythe));
		assertFalse(player.getCooldowns().isOnCooldown(helmet));
	}

	@Test
	void infiniteTormentFinishesACappedTargetOrRemovesItOnASneakingHit() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = LanvirelStart.join(server, level);
		ItemStack torment = new ItemStack(LanvirelModItems.INFINITE_TORMENT.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, torment);
		var moth = LanvirelModEntities.TORMENTOR_MOTH_SUMMON.get().create(level, EntitySpawnReason.COMMAND);
		level.addFreshEntity(moth);
		server.tick();
		Minecraft.getInstance().tick();
		// the attack key: the per-hit cap keeps it alive through the volley (its health read just after, in the same tick);
		// the step queued for the end of the tick then ends it
		float[] afterVolley = new float[1];
		// The attack goes through the client's game mode on the client copy of the moth; the
		// server handles it in the tick run below.
		Minecraft.getInstance().gameMode.attack(Minecraft.getInstance().player, Minecraft.getInstance().level.getEntity(moth.getId()));
		LanvirelStart.onNextTick(server, () -> afterVolley[0] = moth.getHealth());
		// Partly damaged but alive means the per-hit cap held during the volley.
		assertTrue(afterVolley[0] > 0 && afterVolley[0] < moth.getMaxHealth());
		// By the time the tick returns, the step queued for its end has killed the moth.
		assertTrue(moth.isDeadOrDying());

		SpiderLurkerEntity lurker = LanvirelModEntities.SPIDER_LURKER.get().create(level, EntitySpawnReason.COMMAND);
		level.addFreshEntity(lurker);
		// the user holds the sneak key while attacking
		Minecraft.getInstance().options.keyShift.setDown(true);
		server.tick();
		Minecraft.getInstance().tick();
		LanvirelStart.attack(server, Minecraft.getInstance().level.getEntity(lurker.getId()));
		Minecraft.getInstance().options.keyShift.setDown(false);
		assertTrue(lurker.isRemoved());
		// only the attack itself (1) landed, none of the volley
		assertEquals(lurker.getMaxHealth() - 1, lurker.getHealth());
	}

	@Test
	void vanguardFiresOnReleaseOnlyAfterMoreThanTenTicksHeld() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = LanvirelStart.join(server, level);
		ItemStack vanguard = new ItemStack(LanvirelModItems.VORTEX_VANGUARD.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, vanguard);
		// Counts every arrow entity in the overworld; the count adds up across the loop below
		// because arrows are not cleared.
		java.util.function.IntSupplier shots = () -> {
			int n = 0;
			for (var e : level.getAllEntities())
				if (e instanceof net.minecraft.world.entity.projectile.arrow.AbstractArrow)
					n++;
			return n;
		};
		// Holds of 10 and 11 ticks bracket the limit: the loop runs held - 1 ticks between use and
		// release.
		for (int held : new int[] { 10, 11 }) {
			LanvirelStart.use(server, InteractionHand.MAIN_HAND);
			for (int i = 1; i < held; i++)
				server.tick();
			LanvirelStart.release(server);
			// After the 10-tick hold no arrow exists; after the 11-tick hold exactly one does.
			assertEquals(held == 10 ? 0 : 1, shots.getAsInt());
		}
		// The only arrow in the level is the one fired by the 11-tick hold.
		var shot = (net.minecraft.world.entity.projectile.arrow.AbstractArrow) java.util.stream.StreamSupport.stream(level.getAllEntities().spliterator(), false)
				.filter(e -> e instanceof net.minecraft.world.entity.projectile.arrow.AbstractArrow).findFirst().orElseThrow();
		assertSame(player, shot.getOwner());
		// The arrow carries a base damage of 5.
		assertEquals(5.0, shot.getBaseDamage(), 1e-9);
		// shot at 4 blocks a tick, less the drag of its first tick in the level
		assertEquals(4.0, shot.getDeltaMovement().length(), 0.05);
		// a recoil of 10, one counted down in the player's tick after the release
		assertEquals(9.0, player.getPersistentData().getDoubleOr("recoil_genesis", 0), 1e-9);
		// a cooling vanguard does not fire again
		assertTrue(player.getCooldowns().isOnCooldown(vanguard));
		// A full 11-tick hold while cooling adds no arrow, so the count stays at 1.
		LanvirelStart.use(server, InteractionHand.MAIN_HAND);
		for (int i = 1; i < 11; i++)
			server.tick();
		LanvirelStart.release(server);
		assertEquals(1, shots.getAsInt());
	}
}
