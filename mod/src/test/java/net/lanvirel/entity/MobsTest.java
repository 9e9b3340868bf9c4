/*
 * Exercises the mod's mobs and projectiles on LanvirelStart's test server: spawning and AI goals,
 * damage rules and caps, save and reload of entity state, death timing, natural-spawn placement,
 * attribute registration, spawn and tick procedures, and projectile hits. Most tests share
 * LanvirelStart.server(). The first builds its own MinecraftServer over a LevelStorageAccess so it
 * can stop the world and open it again. Effects show only after server.tick() or baseTick() calls,
 * so the number of ticks each test runs is part of what it checks. The source helper builds every
 * damage source the tests use.
 */
package net.lanvirel.entity;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.client.renderer.SpiderRecluseRenderer;
import net.lanvirel.init.LanvirelModBlocks;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModMobEffects;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelStorageSource;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.junit.jupiter.api.Test;

class MobsTest {
	static final Object START = LanvirelStart.LOADER;

	/**
	 * Looks the damage type up in the level's registry and ties it to the attacking entity; by is
	 * null for damage with no entity, such as drowning or falling.
	 */
	private static DamageSource source(ServerLevel level, net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> type, Entity by) {
		return new DamageSource(level.holderOrThrow(type), by);
	}

	@Test
	void hostileArthropodSpawnsFightsSavesAndDies() {
		// The storage object is kept so that the second MinecraftServer below opens the same world
		// the first one saved.
		LevelStorageSource.LevelStorageAccess world = new LevelStorageSource.LevelStorageAccess();
		MinecraftServer server = new MinecraftServer(world);
		ServerLevel level = server.overworld();
		SpiderLurkerEntity lurker = LanvirelModEntities.SPIDER_LURKER.get().spawn(level, new BlockPos(3, 64, 3), EntitySpawnReason.NATURAL);
		// The level must return this same lurker by its id, which shows that spawn added it to the
		// level.
		assertSame(lurker, level.getEntity(lurker.getId()));
		assertTrue(lurker.targetSelector.getAvailableGoals().stream().anyMatch(g -> g.getGoal() instanceof NearestAttackableTargetGoal));
		assertTrue(lurker.goalSelector.getAvailableGoals().stream().anyMatch(g -> g.getGoal() instanceof MeleeAttackGoal));
		// the hitbox is the type's size scaled by 1.99
		assertEquals(LanvirelModEntities.SPIDER_LURKER.get().getWidth() * 1.99f, lurker.getBbWidth(), 1e-4);

		ServerPlayer player = new ServerPlayer(server, level);
		// Drowning is refused: hurtServer returns false and health stays at its starting 15. A
		// player attack of 5 then lands, 15 - 5 = 10, and records the player as the last attacker.
		assertFalse(lurker.hurtServer(level, source(level, DamageTypes.DROWN, null), 5));
		assertEquals(15.0f, lurker.getHealth());
		assertTrue(lurker.hurtServer(level, source(level, DamageTypes.PLAYER_ATTACK, player), 5));
		assertEquals(10.0f, lurker.getHealth(), 1e-4);
		assertSame(player, lurker.getLastHurtByMob());

		// The texture and animation are set before the shutdown so the reload can show that both
		// are saved with the entity.
		lurker.setTexture("redspider");
		lurker.setAnimation("animation.spidersea.attack");
		// a flytrap named "Venus Flytrap" lets go of the players it targets
		VenusFlytrapEntity flytrap = LanvirelModEntities.VENUS_FLYTRAP.get().spawn(level, new BlockPos(-9, 64, -9), EntitySpawnReason.NATURAL);
		flytrap.setCustomName(Component.literal("Venus Flytrap"));
		BlockPos trapdoor = new BlockPos(9, 64, 9);
		level.setBlock(trapdoor, LanvirelModBlocks.TRAPDOOR_DIRT.get().defaultBlockState(), 3);
		// the world is quit and opened again: the lurker comes back from it, the trapdoor dirt with its tick to come
		server.stopServer();
		server = new MinecraftServer(world);
		// The reloaded lurker is looked up by UUID, which is saved with the entity.
		SpiderLurkerEntity loaded = (SpiderLurkerEntity) server.overworld().getEntity(lurker.getUUID());
		assertEquals("redspider", loaded.getTexture());
		assertEquals("animation.spidersea.attack", loaded.getSyncedAnimation());
		assertEquals(10.0f, loaded.getHealth(), 1e-4);
		VenusFlytrapEntity trap = (VenusFlytrapEntity) server.overworld().getEntity(flytrap.getUUID());
		// The flytrap is given a player from the reopened server as its target, so the later null
		// target shows that it let go.
		trap.setTarget(LanvirelStart.player(server, server.overworld()));

		// With health set to 0, the lurker stays in the level for 29 ticks and is removed as
		// KILLED on the 30th.
		loaded.setHealth(0);
		for (int i = 0; i < 29; i++)
			server.tick();
		assertFalse(loaded.isRemoved());
		server.tick();
		assertEquals(Entity.RemovalReason.KILLED, loaded.getRemovalReason());
		// By those same 30 ticks the trapdoor dirt has turned into plain dirt, and the named
		// flytrap's target has been cleared.
		assertSame(Blocks.DIRT, server.overworld().getBlockState(trapdoor).getBlock());
		assertNull(trap.getTarget());
	}

	@Test
	void bossesCapEachHitRefuseFilteredDamageAndDieWithABlast() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = new ServerPlayer(server, level);
		TormentorMothSummonEntity moth = LanvirelModEntities.TORMENTOR_MOTH_SUMMON.get().create(level, EntitySpawnReason.COMMAND);
		level.addFreshEntity(moth);
		// one hit takes at most 40 health, with absorption on top
		moth.setAbsorptionAmount(10);
		float full = moth.getHealth();
		assertTrue(moth.hurtServer(level, source(level, DamageTypes.PLAYER_ATTACK, player), 1000));
		assertEquals(full - 40, moth.getHealth(), 1e-3);
		assertEquals(0, moth.getAbsorptionAmount(), 1e-6);
		// Fall damage with no entity is refused: false is returned and health stays at full - 40.
		assertFalse(moth.hurtServer(level, source(level, DamageTypes.FALL, null), 1000));
		assertEquals(full - 40, moth.getHealth(), 1e-3);
		// hitting a summon makes the attacker the tormentor's target; a kill command is not capped
		assertTrue(player.getPersistentData().getBooleanOr("tormentor_target", false));
		// A GENERIC_KILL hit of 1e9 gets past the 40 cap and kills the moth, after which the
		// player's recently_attacked_tormentor is 1.
		assertTrue(moth.hurtServer(level, source(level, DamageTypes.GENERIC_KILL, player), 1.0e9f));
		assertTrue(moth.isDeadOrDying());
		assertEquals(1, player.getData(net.lanvirel.network.LanvirelModVariables.PLAYER_VARIABLES).recently_attacked_tormentor);
		// Within 20 ticks of its death the moth is removed, and the level has recorded an
		// explosion-emitter particle and at least one sound.
		for (int i = 0; i < 20; i++)
			server.tick();
		assertTrue(moth.isRemoved());
		assertTrue(level.particles.stream().anyMatch(p -> p.particle() == net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER));
		assertFalse(level.sounds.isEmpty());

		// the tormentor takes no hit whose direct entity is a player, and any hit makes it splay
		TormentorInitialEntity tormentor = LanvirelModEntities.TORMENTOR_INITIAL.get().create(level, EntitySpawnReason.COMMAND);
		level.addFreshEntity(tormentor);
		float health = tormentor.getHealth();
		// The player's attack returns false and leaves health unchanged, yet it still sets
		// tormentcycle to splay and tormenttimer to 100.
		assertFalse(tormentor.hurtServer(level, source(level, DamageTypes.PLAYER_ATTACK, player), 50));
		assertEquals(health, tormentor.getHealth());
		assertEquals("splay", tormentor.getEntityData().get(TormentorInitialEntity.DATA_tormentcycle));
		assertEquals(100, tormentor.getEntityData().get(TormentorInitialEntity.DATA_tormenttimer));
		assertTrue(tormentor.hurtServer(level, source(level, DamageTypes.MAGIC, null), 50));
		assertTrue(tormentor.getHealth() < health);
	}

	@Test
	@SuppressWarnings("unchecked")
	void hostileArthropodsSpawnNaturallyOnlyInTheDarkAndWhenIncluded() {
		// Reads back the placement the mod registered for the scorpion striker from the loader's
		// captured event; the cast gives it the striker's entity type.
		var placement = (net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent.Placement<ScorpionStrikerEntity>) LanvirelStart.LOADER
				.event(net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent.class).getPlacements().get(LanvirelModEntities.SCORPION_STRIKER.get());
		assertEquals(net.minecraft.world.entity.SpawnPlacementTypes.ON_GROUND, placement.placementType());
		assertEquals(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, placement.heightmap());
		ServerLevel level = LanvirelStart.server().overworld();
		BlockPos open = new BlockPos(0, 64, 0), covered = new BlockPos(8, 64, 8);
		// Dirt three blocks above covered shades that spot, while open stays under the sky. The
		// predicate fails in the open and passes under cover.
		level.setBlock(covered.above(3), net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState(), 3);
		var type = LanvirelModEntities.SCORPION_STRIKER.get();
		var random = level.getRandom();
		assertFalse(placement.predicate().test(type, level, EntitySpawnReason.NATURAL, open, random));
		assertTrue(placement.predicate().test(type, level, EntitySpawnReason.NATURAL, covered, random));
		var inclusion = net.lanvirel.configuration.ConfigurationSettingsConfiguration.ALL_ENTITY_INCLUSION;
		inclusion.set(false);
		// The finally block sets inclusion back to true, so later tests are not run with it off
		// even if the assertion fails.
		try {
			assertFalse(placement.predicate().test(type, level, EntitySpawnReason.NATURAL, covered, random));
		} finally {
			inclusion.set(true);
		}
	}

	@Test
	void aReaperStandsOnTheGround() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		// A 17 by 17 dirt floor at y 63 gives a top surface at y 64 for x and z from -8 to 8.
		for (int x = -8; x <= 8; x++)
			for (int z = -8; z <= 8; z++)
				level.setBlock(new BlockPos(x, 63, z), Blocks.DIRT.defaultBlockState(), 3);
		SpiderReaperEntity reaper = LanvirelModEntities.SPIDER_REAPER.get().spawn(level, new BlockPos(0, 64, 0), EntitySpawnReason.COMMAND);
		for (int i = 0; i < 20; i++)
			server.tick();
		// After 20 ticks the reaper must rest exactly on that surface, neither sunk into the dirt
		// nor lifted above it.
		assertEquals(64, reaper.getY(), 1e-6);
	}

	@Test
	void summonedMothDartsAtItsTargetWhenItsCountdownEnds() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		TormentorMothSummonEntity moth = LanvirelModEntities.TORMENTOR_MOTH_SUMMON.get().spawn(level, new BlockPos(0, 80, 0), EntitySpawnReason.MOB_SUMMONED);
		// The moth's countdown starts at a value from 20 to 60; the message shows the drawn value
		// if it falls outside that range.
		int countdown = moth.getEntityData().get(TormentorMothSummonEntity.DATA_changedir);
		assertTrue(countdown >= 20 && countdown <= 60, "" + countdown);
		ServerPlayer target = new ServerPlayer(server, level);
		level.addFreshEntity(target);
		// The target's eyes are placed at y 80, the moth's spawn height, and ten blocks along +z,
		// so the dart should point along +z.
		target.setPos(0.5, 80 - target.getEyeHeight(), 10.5);
		moth.setTarget(target);
		// Each baseTick lowers the countdown by one, so after exactly countdown calls it reads 0.
		// The next call launches the moth at speed 0.8, nearly all of it along z, and draws a new
		// countdown of at least 20.
		for (int i = 0; i < countdown; i++)
			moth.baseTick();
		assertEquals(0, moth.getEntityData().get(TormentorMothSummonEntity.DATA_changedir));
		moth.baseTick();
		assertEquals(0.8, moth.getDeltaMovement().length(), 1e-6);
		assertTrue(moth.getDeltaMovement().z > 0.79);
		assertTrue(moth.getEntityData().get(TormentorMothSummonEntity.DATA_changedir) >= 20);
	}

	@Test
	void everyLivingTypeHasItsAttributesAndEveryTypeCanBeMade() {
		ServerLevel level = LanvirelStart.server().overworld();
		java.util.List<String> missing = new java.util.ArrayList<>();
		// Every registered type must be creatable. Living types must also have default attributes,
		// which DefaultAttributes.hasSupplier reports.
		for (var holder : LanvirelModEntities.REGISTRY.getEntries()) {
			var type = (net.minecraft.world.entity.EntityType<?>) holder.get();
			Entity entity = type.create(level, EntitySpawnReason.COMMAND);
			assertNotNull(entity, holder.getId().toString());
			// Missing ids are collected instead of failing at the first one, so a single run lists
			// every type that lacks attributes.
			if (entity instanceof net.minecraft.world.entity.LivingEntity && !net.minecraft.world.entity.ai.attributes.DefaultAttributes.hasSupplier(type))
				missing.add(holder.getId().toString());
		}
		assertEquals(java.util.List.of(), missing);
	}

	@Test
	void spawnAndTickProceduresRunFromTheHostsCalls() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		// half the caterpillars turn clockwise
		int clockwise = 0;
		// Forty caterpillars are spawned in a row. The number flagged clockwisever must be
		// strictly between 0 and 40, so both turning directions occur.
		for (int i = 0; i < 40; i++)
			if (LanvirelModEntities.TORMENTOR_CATERPILLAR.get().spawn(level, new BlockPos(i, 64, 20), EntitySpawnReason.NATURAL).getPersistentData().getBooleanOr("clockwisever", false))
				clockwise++;
		assertTrue(clockwise > 0 && clockwise < 40, "" + clockwise);
		// a shadow clone spawned away from players notes it and floats for 100 ticks
		ScorpioidShadowCloneEntity clone = LanvirelModEntities.SCORPIOID_SHADOW_CLONE.get().spawn(level, new BlockPos(0, 64, 5), EntitySpawnReason.MOB_SUMMONED);
		assertTrue(clone.getPersistentData().getBooleanOr("spawnedaway", false));
		assertEquals(100, clone.getEffect(MobEffects.LEVITATION).getDuration());
		// The clone's spawn also leaves the level-wide clonesize variable at 1.25 or more.
		assertTrue(LanvirelModVariables.MapVariables.get(level).clonesize >= 1.25);

		// a recluse of size 6 is hit at 6/15 of its type's size and drawn at 6/10
		level.setBlock(new BlockPos(0, 63, 0), Blocks.DIRT.defaultBlockState(), 3);
		SpiderRecluseEntity recluse = LanvirelModEntities.SPIDER_RECLUSE.get().spawn(level, new BlockPos(0, 64, 0), EntitySpawnReason.NATURAL);
		// The size is written straight into synced entity data; the changed hitbox is checked only
		// after the following server tick.
		recluse.getEntityData().set(SpiderRecluseEntity.DATA_size, 6);
		// a flytrap tagged nocompost is removed on its next tick
		VenusFlytrapEntity flytrap = LanvirelModEntities.VENUS_FLYTRAP.get().spawn(level, new BlockPos(0, 64, 10), EntitySpawnReason.NATURAL);
		flytrap.getPersistentData().putBoolean("nocompost", true);
		server.tick();
		// Worked numbers: size 6 gives 6/15 = 0.4 of the type's width for the hitbox, and 6/10 =
		// 0.6 as the renderer's VISUAL_SCALE.
		assertEquals(LanvirelModEntities.SPIDER_RECLUSE.get().getWidth() * 0.4f, recluse.getBbWidth(), 1e-4);
		// The renderer comes from the provider the loader captured in its RegisterRenderers event,
		// which is the one the mod registered for the recluse.
		var renderer = (SpiderRecluseRenderer) LanvirelStart.LOADER.event(EntityRenderersEvent.RegisterRenderers.class).getRenderers().get(LanvirelModEntities.SPIDER_RECLUSE.get())
				.create(new EntityRendererProvider.Context());
		assertEquals(0.6f, renderer.createRenderState(recluse, null).getGeckolibData(SpiderRecluseRenderer.VISUAL_SCALE), 1e-6);
		assertTrue(flytrap.isRemoved());
	}

	@Test
	void projectilesRunTheirProceduresFromTheirFlightAndHits() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = new ServerPlayer(server, level);
		player.setPos(0, 64, 0);
		// placeNewPlayer adds the player to the player list, so the hook has a player near it when
		// it lands.
		server.getPlayerList().placeNewPlayer(player);
		level.setBlock(new BlockPos(3, 63, 0), Blocks.DIRT.defaultBlockState(), 3);
		level.setBlock(new BlockPos(0, 63, 3), Blocks.DIRT.defaultBlockState(), 3);
		SpiderLurkerEntity spat = LanvirelModEntities.SPIDER_LURKER.get().create(level, EntitySpawnReason.COMMAND);
		spat.setPos(3.5, 64, 0.5);
		level.addFreshEntity(spat);
		SpiderLurkerEntity struck = LanvirelModEntities.SPIDER_LURKER.get().create(level, EntitySpawnReason.COMMAND);
		struck.setPos(0.5, 64, 3.5);
		level.addFreshEntity(struck);
		// The spit is shot along +x at speed 1 with no spread, straight at spat. The torment is
		// shot along +z at struck, and flying goes along -x, where nothing stands.
		VenomSpitEntity spit = new VenomSpitEntity(LanvirelModEntities.VENOM_SPIT.get(), player, level, null);
		spit.shoot(1, 0, 0, 1, 0);
		level.addFreshEntity(spit);
		AscendedTormentProjectileEntity torment = new AscendedTormentProjectileEntity(LanvirelModEntities.ASCENDED_TORMENT_PROJECTILE.get(), player, level, null);
		torment.shoot(0, 0, 1, 1, 0);
		level.addFreshEntity(torment);
		AscendedTormentProjectileEntity flying = new AscendedTormentProjectileEntity(LanvirelModEntities.ASCENDED_TORMENT_PROJECTILE.get(), player, level, null);
		flying.shoot(-1, 0, 0, 1, 0);
		level.addFreshEntity(flying);
		// a web hook from the lurker lands on a block with a player near: a harness is spawned by the lurker and aimed at the hook
		level.setBlock(new BlockPos(0, 63, -6), Blocks.DIRT.defaultBlockState(), 3);
		// The hook starts half a block above the top of the dirt at y 63 and moves down one block
		// per tick, so it lands within its first tick.
		WebHookEntity hook = new WebHookEntity(LanvirelModEntities.WEB_HOOK.get(), 0.5, 64.5, -5.5, level, null);
		hook.setOwner(spat);
		hook.setDeltaMovement(0, -1, 0);
		level.addFreshEntity(hook);
		for (int i = 0; i < 7; i++)
			server.tick();
		// The spit paralyses the lurker it hits. The torment gives supergravity and no paralysis.
		assertTrue(spat.hasEffect(LanvirelModMobEffects.PARALYSIS));
		assertFalse(struck.hasEffect(LanvirelModMobEffects.PARALYSIS));
		assertTrue(struck.hasEffect(LanvirelModMobEffects.SUPERGRAVITY));
		// in flight the torment goes weightless and, once primed, flies at 2.5
		assertTrue(flying.isNoGravity());
		assertEquals(2.5, flying.getDeltaMovement().length(), 1e-6);
		assertTrue(spat.getPersistentData().getBooleanOr("onblock", false));
		// The harness is searched for within one block of spat's hitbox, and its stored targetZ of
		// -5.5 equals the hook's z.
		WebHarnessEntity harness = level.getEntitiesOfClass(WebHarnessEntity.class, spat.getBoundingBox().inflate(1), e -> true).get(0);
		assertEquals(-5.5, harness.getPersistentData().getDoubleOr("targetZ", 0), 1e-6);
	}
}
