/*
 * Checks the mod's damage rules. Each hit is capped through LivingDamageEvent.Pre, with absorption
 * counted on top of the cap. GlobalDamageImmunityProcedure sizes the immunity window after a hit
 * from both sides' max health. A player with lensmode set gets a health readout, and chitin armour
 * softens blows from behind unless the set is mixed. Hits are posted straight to the event bus or
 * go through hurtServer, and the server is then ticked for the effects that follow.
 */
package net.lanvirel.entity;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.junit.jupiter.api.Test;

class DamageRulesTest {
	static final Object START = LanvirelStart.LOADER;

	/**
	 * Builds a real server player at (x, 64, z) and adds it to the player list, so it ticks and
	 * receives messages. The chosen z places it in front of or behind the wearer.
	 */
	private static ServerPlayer player(MinecraftServer server, double x, double z) {
		ServerPlayer player = new ServerPlayer(server, server.overworld());
		player.setPos(x, 64, z);
		server.getPlayerList().placeNewPlayer(player);
		return player;
	}

	/**
	 * Creates the mob 3 blocks along z from the origin, near the players placed there.
	 */
	private static <T extends LivingEntity> T spawn(ServerLevel level, net.minecraft.world.entity.EntityType<T> type) {
		T entity = type.create(level, EntitySpawnReason.MOB_SUMMONED);
		entity.setPos(0, 64, 3);
		level.addFreshEntity(entity);
		return entity;
	}

	/**
	 * Posts a Pre event and returns the damage left after every listener has run, without applying
	 * it.
	 */
	private static float pre(LivingEntity target, DamageSource source, float amount) {
		return NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(target, source, amount)).getNewDamage();
	}

	@Test
	void aHitOnTheColossusIsCappedSetsItsImmunityAndIsReportedToALensPlayer() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = player(server, 0, 0);
		player.getPersistentData().putDouble("lensmode", 1);
		SpiderColossusEntity colossus = spawn(level, LanvirelModEntities.SPIDER_COLOSSUS.get());
		// player melee on the body is refused (only the attack boxes take it); a mob attack credited to the player lands
		DamageSource melee = new DamageSource(level.holderOrThrow(DamageTypes.PLAYER_ATTACK), player);
		assertFalse(colossus.hurtServer(level, melee, 100));
		// the mob's attack lands on the server thread, at the start of the next tick
		LanvirelStart.onNextTick(server, () -> colossus.hurtServer(level, new DamageSource(level.holderOrThrow(DamageTypes.MOB_ATTACK), player), 100));
		// 100 less the armour of 15 is 88, capped at 60 a hit
		assertEquals(1140, colossus.getHealth(), 1e-3);
		// immunity (1200 + 20 * 2.5 + 60) / 40 = 32.75 -> 33 ticks, held as a vanilla timer of 33 + 10, one tick gone
		assertEquals(42, colossus.invulnerableTime);
		assertTrue(player.messages.isEmpty());
		// The readout arrives a few ticks after the hit. 1140 of 1200 health reads as 95%, with
		// the capped 60 as the estimate.
		for (int i = 0; i < 3; i++)
			server.tick();
		assertEquals("Target Health: 95% - Estimated Damage: 60\u2665", player.messages.get(player.messages.size() - 1).text().getString());
		assertTrue(player.messages.get(player.messages.size() - 1).actionBar());
		// Sending the readout also puts the vitality viewfinder on cooldown.
		assertTrue(player.getCooldowns().isOnCooldown(new ItemStack(LanvirelModItems.VITALITY_VIEWFINDER.get())));
	}

	@Test
	void aHitSoakedByAbsorptionIsReadOutAsBelowOneOnlyOutsideTheImmunityWindow() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = player(server, 0, 0);
		player.getPersistentData().putDouble("lensmode", 1);
		LanvirelDisplayEntityEntity pet = spawn(level, LanvirelModEntities.LANVIREL_DISPLAY_ENTITY.get());
		java.util.function.Consumer<SpiderColossusEntity> hitAndWait = target -> {
			// The hit is queued with server.execute and run by the ticks that follow. pet deals it
			// directly, and it is credited to player.
			server.execute(() -> {
				target.setAbsorptionAmount(100);
				target.hurtServer(level, new DamageSource(level.holderOrThrow(DamageTypes.MOB_ATTACK), pet, player), 30);
			});
			for (int i = 0; i < 4; i++)
				server.tick();
		};
		SpiderColossusEntity target = spawn(level, LanvirelModEntities.SPIDER_COLOSSUS.get());
		hitAndWait.accept(target);
		// the target keeps its immunity window: no readout
		assertEquals(1200, target.getHealth());
		assertTrue(target.invulnerableTime > 0);
		assertTrue(player.messages.isEmpty());
		// an attacker flagged with lanvirel_damage_cap_immunity leaves no window
		player.getPersistentData().putDouble("lanvirel_damage_cap_immunity", 1);
		SpiderColossusEntity other = spawn(level, LanvirelModEntities.SPIDER_COLOSSUS.get());
		hitAndWait.accept(other);
		assertEquals(0, other.invulnerableTime);
		// With no window, the readout is sent even for a hit that absorption fully soaked, and
		// shows <1 at 100%.
		assertEquals("Target Health: 100% - Estimated Damage: \u00a7l<1", player.messages.get(player.messages.size() - 1).text().getString());
	}

	@Test
	void damageCapsCountAbsorptionAndLetForcedKillsThrough() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		SpiderColossusEntity colossus = spawn(level, LanvirelModEntities.SPIDER_COLOSSUS.get());
		DamageSource generic = new DamageSource(level.holderOrThrow(DamageTypes.GENERIC));
		colossus.setAbsorptionAmount(10);
		// The cap is 60 a hit plus whatever absorption remains, so 100 becomes 60 + 10 = 70. 50
		// and 5 are under the cap and pass unchanged, and 2e9 and a GENERIC_KILL source come
		// through uncapped.
		assertEquals(70, pre(colossus, generic, 100), 1e-4);
		assertEquals(50, pre(colossus, generic, 50), 1e-4);
		assertEquals(5, pre(colossus, generic, 5), 1e-4);
		assertEquals(2e9f, pre(colossus, generic, 2e9f));
		assertEquals(500, pre(colossus, new DamageSource(level.holderOrThrow(DamageTypes.GENERIC_KILL)), 500), 1e-4);

		// the display entity's cap is 0: only absorption drains
		LanvirelDisplayEntityEntity display = spawn(level, LanvirelModEntities.LANVIREL_DISPLAY_ENTITY.get());
		assertEquals(0, pre(display, generic, 30), 1e-4);
		display.setAbsorptionAmount(4);
		// With a cap of 0 and absorption of 4, a hit of 30 is cut to 4.
		assertEquals(4, pre(display, generic, 30), 1e-4);
	}

	@Test
	void immunityLengthFollowsBothMaxHealthsWithinItsBounds() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = player(server, 0, 0);
		SpiderColossusEntity colossus = spawn(server.overworld(), LanvirelModEntities.SPIDER_COLOSSUS.get());
		// (20 + 1200 * 2.5 + 0) / 40 = 75.5 -> 76; no source counts as 500, no target as 100
		assertEquals(76, GlobalDamageImmunityProcedure.execute(player, colossus, 0));
		// The first argument is the target and the second the source: (20 + 500 × 2.5 + 2000) / 40
		// = 81.75, rounded up to 82 and held at the upper bound of 80.
		assertEquals(80, GlobalDamageImmunityProcedure.execute(player, null, 2000));
		// With neither given: (100 + 500 × 2.5) / 40 = 33.75, rounded up to 34.
		assertEquals(34, GlobalDamageImmunityProcedure.execute(null, null, 0));
		// A player against a player: (20 + 20 × 2.5) / 40 = 1.75, rounded up to 2 and then raised
		// to the lower bound of 10.
		assertEquals(10, GlobalDamageImmunityProcedure.execute(player, player, 0));
		colossus.getPersistentData().putDouble("lanvirel_damage_cap_immunity", 1);
		// The flag set on the source removes the window altogether, giving 0.
		assertEquals(0, GlobalDamageImmunityProcedure.execute(player, colossus, 0));
	}

	@Test
	void chitinArmourSoftensBlowsFromBehindAndAPoweredPlayerHitsTwiceAsHard() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer wearer = player(server, 0, 0);
		ServerPlayer behind = player(server, 0, -3);
		ServerPlayer front = player(server, 0, 3);
		wearer.setItemSlot(EquipmentSlot.HEAD, new ItemStack(LanvirelModItems.CHITIN_ARMOUR_TIER_3_HELMET.get()));
		wearer.setItemSlot(EquipmentSlot.CHEST, new ItemStack(LanvirelModItems.CHITIN_ARMOUR_TIER_3_CHESTPLATE.get()));
		wearer.setItemSlot(EquipmentSlot.LEGS, new ItemStack(LanvirelModItems.CHITIN_ARMOUR_TIER_3_LEGGINGS.get()));
		wearer.setItemSlot(EquipmentSlot.FEET, new ItemStack(LanvirelModItems.JUGGERNAUT_BOOTS.get()));
		ServerLevel level = server.overworld();
		// With the tier 3 helmet, chestplate and leggings, 10 from behind is cut to 6, while 10
		// from the front stays 10.
		assertEquals(6, pre(wearer, new DamageSource(level.holderOrThrow(DamageTypes.PLAYER_ATTACK), behind), 10), 1e-4);
		assertEquals(10, pre(wearer, new DamageSource(level.holderOrThrow(DamageTypes.PLAYER_ATTACK), front), 10), 1e-4);
		// An attacker with an inherent_power_cooldown of 10801 doubles the damage: 6 × 2 = 12.
		behind.getData(net.lanvirel.network.LanvirelModVariables.PLAYER_VARIABLES).inherent_power_cooldown = 10801;
		assertEquals(12, pre(wearer, new DamageSource(level.holderOrThrow(DamageTypes.PLAYER_ATTACK), behind), 10), 1e-4);
		// a mixed set (tier 3 helmet, juggernaut legs) gives nothing
		wearer.setItemSlot(EquipmentSlot.LEGS, new ItemStack(LanvirelModItems.JUGGERNAUT_LEGGINGS.get()));
		// The mixed set loses the reduction but keeps the doubling: 10 × 2 = 20.
		assertEquals(20, pre(wearer, new DamageSource(level.holderOrThrow(DamageTypes.PLAYER_ATTACK), behind), 10), 1e-4);
	}
}
