package net.lanvirel.entity;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import org.junit.jupiter.api.Test;

class MobsTest {
	static final Object START = LanvirelStart.LOADER;

	private static DamageSource source(ServerLevel level, net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> type, Entity by) {
		return new DamageSource(level.holderOrThrow(type), by);
	}

	@Test
	void hostileArthropodSpawnsFightsSavesAndDies() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		SpiderLurkerEntity lurker = LanvirelModEntities.SPIDER_LURKER.get().spawn(level, new BlockPos(3, 64, 3), EntitySpawnReason.NATURAL);
		assertSame(lurker, level.getEntity(lurker.getId()));
		assertTrue(lurker.targetSelector.getAvailableGoals().stream().anyMatch(g -> g.getGoal() instanceof NearestAttackableTargetGoal));
		assertTrue(lurker.goalSelector.getAvailableGoals().stream().anyMatch(g -> g.getGoal() instanceof MeleeAttackGoal));
		// the hitbox is the type's size scaled by 1.99
		assertEquals(LanvirelModEntities.SPIDER_LURKER.get().getWidth() * 1.99f, lurker.getBbWidth(), 1e-4);

		ServerPlayer player = new ServerPlayer(server, level);
		assertFalse(lurker.hurtServer(level, source(level, DamageTypes.DROWN, null), 5));
		assertEquals(15.0f, lurker.getHealth());
		assertTrue(lurker.hurtServer(level, source(level, DamageTypes.PLAYER_ATTACK, player), 5));
		assertEquals(10.0f, lurker.getHealth(), 1e-4);
		assertSame(player, lurker.getLastHurtByMob());

		lurker.setTexture("redspider");
		lurker.setAnimation("animation.spidersea.attack");
		TagValueOutput out = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
		lurker.addAdditionalSaveData(out);
		SpiderLurkerEntity loaded = LanvirelModEntities.SPIDER_LURKER.get().create(level, EntitySpawnReason.LOAD);
		loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), out.buildResult()));
		assertEquals("redspider", loaded.getTexture());
		assertEquals("animation.spidersea.attack", loaded.getSyncedAnimation());
		assertEquals(10.0f, loaded.getHealth(), 1e-4);

		lurker.setHealth(0);
		for (int i = 0; i < 29; i++)
			lurker.baseTick();
		assertFalse(lurker.isRemoved());
		lurker.baseTick();
		assertEquals(Entity.RemovalReason.KILLED, lurker.getRemovalReason());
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
		assertFalse(moth.hurtServer(level, source(level, DamageTypes.FALL, null), 1000));
		assertEquals(full - 40, moth.getHealth(), 1e-3);
		// hitting a summon makes the attacker the tormentor's target; a kill command is not capped
		assertTrue(player.getPersistentData().getBooleanOr("tormentor_target", false));
		assertTrue(moth.hurtServer(level, source(level, DamageTypes.GENERIC_KILL, player), 1.0e9f));
		assertTrue(moth.isDeadOrDying());
		assertEquals(1, player.getData(net.lanvirel.network.LanvirelModVariables.PLAYER_VARIABLES).recently_attacked_tormentor);
		for (int i = 0; i < 20; i++)
			moth.baseTick();
		assertTrue(moth.isRemoved());
		assertTrue(level.particles.stream().anyMatch(p -> p.particle() == net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER));
		assertFalse(level.sounds.isEmpty());

		// the tormentor takes no hit whose direct entity is a player, and any hit makes it splay
		TormentorInitialEntity tormentor = LanvirelModEntities.TORMENTOR_INITIAL.get().create(level, EntitySpawnReason.COMMAND);
		level.addFreshEntity(tormentor);
		float health = tormentor.getHealth();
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
		var placement = (net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent.Placement<ScorpionStrikerEntity>) LanvirelStart.LOADER
				.event(net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent.class).getPlacements().get(LanvirelModEntities.SCORPION_STRIKER.get());
		assertEquals(net.minecraft.world.entity.SpawnPlacementTypes.ON_GROUND, placement.placementType());
		assertEquals(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, placement.heightmap());
		ServerLevel level = LanvirelStart.server().overworld();
		BlockPos open = new BlockPos(0, 64, 0), covered = new BlockPos(8, 64, 8);
		level.setBlock(covered.above(3), net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState(), 3);
		var type = LanvirelModEntities.SCORPION_STRIKER.get();
		var random = level.getRandom();
		assertFalse(placement.predicate().test(type, level, EntitySpawnReason.NATURAL, open, random));
		assertTrue(placement.predicate().test(type, level, EntitySpawnReason.NATURAL, covered, random));
		var inclusion = net.lanvirel.configuration.ConfigurationSettingsConfiguration.ALL_ENTITY_INCLUSION;
		inclusion.set(false);
		try {
			assertFalse(placement.predicate().test(type, level, EntitySpawnReason.NATURAL, covered, random));
		} finally {
			inclusion.set(true);
		}
	}

	@Test
	void summonedMothDartsAtItsTargetWhenItsCountdownEnds() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		TormentorMothSummonEntity moth = LanvirelModEntities.TORMENTOR_MOTH_SUMMON.get().spawn(level, new BlockPos(0, 80, 0), EntitySpawnReason.MOB_SUMMONED);
		int countdown = moth.getEntityData().get(TormentorMothSummonEntity.DATA_changedir);
		assertTrue(countdown >= 20 && countdown <= 60, "" + countdown);
		ServerPlayer target = new ServerPlayer(server, level);
		level.addFreshEntity(target);
		target.setPos(0.5, 80 - target.getEyeHeight(), 10.5);
		moth.setTarget(target);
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
		for (var holder : LanvirelModEntities.REGISTRY.getEntries()) {
			var type = (net.minecraft.world.entity.EntityType<?>) holder.get();
			Entity entity = type.create(level, EntitySpawnReason.COMMAND);
			assertNotNull(entity, holder.getId().toString());
			if (entity instanceof net.minecraft.world.entity.LivingEntity && !net.minecraft.world.entity.ai.attributes.DefaultAttributes.hasSupplier(type))
				missing.add(holder.getId().toString());
		}
		assertEquals(java.util.List.of(), missing);
	}
}
