/*
 * Tests three mob effects by applying them and ticking the affected entities. Time freeze pins an
 * entity's position and motion to where the effect began. Supergravity pulls down a player above
 * air but not one standing on dirt or one carrying the creativespectator flag. Zoom sets the
 * player's fov_smoothen only when the effect is first added. Ticks come from a full server tick or
 * a direct baseTick.
 */
package net.lanvirel.potion;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.entity.SpiderLurkerEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModMobEffects;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MobEffectsTest {
	static final Object START = LanvirelStart.LOADER;

	@Test
	void timeFreezeHoldsTheEntityWhereItBegan() {
		assertSame(LanvirelModMobEffects.TIME_FREEZE.get(), BuiltInRegistries.MOB_EFFECT.getValue(Identifier.parse("lanvirel:time_freeze")));
		assertEquals(MobEffectCategory.HARMFUL, LanvirelModMobEffects.TIME_FREEZE.get().getCategory());
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		SpiderLurkerEntity lurker = LanvirelModEntities.SPIDER_LURKER.get().create(level, EntitySpawnReason.COMMAND);
		lurker.setPos(4, 70, 4);
		level.addFreshEntity(lurker);
		// 40 ticks long. The server tick and the baseTick below each take one, leaving the 38
		// asserted at the end.
		lurker.addEffect(new MobEffectInstance(LanvirelModMobEffects.TIME_FREEZE, 40, 0));
		server.tick();
		// The position and velocity are changed after the freeze started, so the baseTick must
		// restore 4, 70, 4 and zero motion.
		lurker.setPos(9, 70, 4);
		lurker.setDeltaMovement(new Vec3(0.5, 0, 0));
		lurker.baseTick();
		assertEquals(new Vec3(4, 70, 4), lurker.position());
		assertEquals(Vec3.ZERO, lurker.getDeltaMovement());
		assertEquals(38, lurker.getEffect(LanvirelModMobEffects.TIME_FREEZE).getDuration());
	}

	@Test
	void supergravityPullsDownOnlyOverSoftGroundAndNotFlaggedPlayers() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer overAir = new ServerPlayer(server, level), overDirt = new ServerPlayer(server, level), flagged = new ServerPlayer(server, level);
		overAir.setPos(0, 80, 0);
		overDirt.setPos(10, 65, 10);
		// Dirt sits directly under overDirt's feet at y 65, while the other two players have only
		// air below them.
		level.setBlock(new BlockPos(10, 64, 10), Blocks.DIRT.defaultBlockState(), 3);
		flagged.setPos(20, 80, 20);
		// This persistent flag exempts the player from the pull.
		flagged.getPersistentData().putBoolean("creativespectator", true);
		for (ServerPlayer p : new ServerPlayer[] { overAir, overDirt, flagged }) {
			p.setDeltaMovement(new Vec3(0, 0.1, 0));
			p.addEffect(new MobEffectInstance(LanvirelModMobEffects.SUPERGRAVITY, 100, 0));
			p.baseTick();
		}
		// An upward 0.1 becomes -0.05 in one tick for the player over air.
		assertEquals(-0.05, overAir.getDeltaMovement().y, 1e-9);
		assertEquals("§cGravity is being manipulated to pull you down!", overAir.messages.getLast().text().getString());
		// The single charcoal emission appears at y 76, four below the player at 80, with a count
		// of 50.
		assertTrue(level.particles.stream().anyMatch(p -> p.particle() == LanvirelModParticleTypes.CHARCOAL.get() && p.y() == 76 && p.count() == 50));
		assertEquals(0.1, overDirt.getDeltaMovement().y, 1e-9);
		assertEquals(0.1, flagged.getDeltaMovement().y, 1e-9);
		assertTrue(overDirt.messages.isEmpty() && flagged.messages.isEmpty());
		assertEquals(1, level.particles.stream().filter(p -> p.particle() == LanvirelModParticleTypes.CHARCOAL.get()).count());
	}

	@Test
	void zoomNarrowsTheViewWhenItStartsOnly() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = LanvirelStart.player(server, server.overworld());
		var vars = player.getData(net.lanvirel.network.LanvirelModVariables.PLAYER_VARIABLES);
		player.addEffect(new MobEffectInstance(LanvirelModMobEffects.ZOOM, 100, 0));
		// Adding zoom sets fov_smoothen to 30 at once, without a tick.
		assertEquals(30, vars.fov_smoothen);
		vars.fov_smoothen = 12;
		// A second, longer zoom added while one is running does not reset the value set to 12.
		player.addEffect(new MobEffectInstance(LanvirelModMobEffects.ZOOM, 200, 0));
		server.tick();
		assertEquals(12, vars.fov_smoothen);
	}
}
