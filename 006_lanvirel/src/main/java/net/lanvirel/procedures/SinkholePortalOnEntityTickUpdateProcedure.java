/*
 * Runs each update of a portal entity that carries an overworld destination in its persistent
 * data. Each update damages entities in a box around the portal and teleports tamed animals and
 * players to that point. It also draws particles at the portal and, through worldSwitch23, at the
 * destination. A portal whose destination is all zeros is removed. Every portal counts
 * despawn_time upward and is removed once the count passes 1200.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class SinkholePortalOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		ExtraProceduresSupport.lockMobMovement(entity, 20);
		// A destination with all three coordinates exactly 0 counts as unset, and the else branch
		// removes the portal.
		if (!(entity.getPersistentData().m_128459_("overworld_spawn_x") == 0 && entity.getPersistentData().m_128459_("overworld_spawn_y") == 0 && entity.getPersistentData().m_128459_("overworld_spawn_z") == 0)) {
			// Every match is damaged, but only tamed animals and players are sent to the stored
			// coordinates. Other entities take the damage and stay put.
			for (ExtraProceduresSupport.HitboxMatch<Entity> hitboxMatch : ExtraProceduresSupport.hitboxMatchesInCuboid(world, Entity.class, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 3, 1.5, 3, 64, true)) {
				Entity entityiterator = hitboxMatch.parent();
				hitboxMatch.damageTarget();
				if (entityiterator instanceof TamableAnimal _tamIsTame1 && _tamIsTame1.m_21824_() || entityiterator instanceof Player) {
					ExtraProceduresSupport.teleportToDimension(entityiterator, entity.getPersistentData().m_128459_("overworld_spawn_x"), entity.getPersistentData().m_128459_("overworld_spawn_y"),
							entity.getPersistentData().m_128459_("overworld_spawn_z"), "minecraft:overworld");
				}
			}
			// Only a ServerLevel can reach the destination level through its server, so from any
			// other level no particles are drawn at the far end.
			if (world instanceof ServerLevel _serverWorld) {
				LevelAccessor world2 = _serverWorld.m_7654_().m_129880_(Level.f_46428_);
				if (world2 != null) {
					worldSwitch23(world2, entity);
				}
			}
		} else {
			if (!entity.m_9236_().m_5776_())
				entity.m_146870_();
		}
		ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) (LanvirelModParticleTypes.HEAVY_SMOKE.get()), entity.m_20185_(), entity.m_20186_() + 0.5D, entity.m_20189_(), 0, 0, 0, 0, 2, true);
		// The three-particle column at heights 0.1, 0.6 and 1.1 appears when f_19797_ mod 8 is 1
		// (for example 1, 9, 17), while heavy smoke is drawn on every update.
		if (entity.f_19797_ % 8 == 1) {
			ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) (LanvirelModParticleTypes.SINK_PORTAL.get()), entity.m_20185_(), entity.m_20186_() + 1.1, entity.m_20189_(), 0, 0, 0, 0, 2, true);
			ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) (LanvirelModParticleTypes.SINK_PORTAL.get()), entity.m_20185_(), entity.m_20186_() + 0.6, entity.m_20189_(), 0, 0, 0, 0, 2, true);
			ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) (LanvirelModParticleTypes.SINK_PORTAL.get()), entity.m_20185_(), entity.m_20186_() + 0.1, entity.m_20189_(), 0, 0, 0, 0, 2, true);
		}
		// The counter goes up by one per update and stops being written once the portal is
		// removed. Starting from 0, it reaches 1201 after 1201 updates, so the 1202nd update
		// removes the portal.
		if (entity.getPersistentData().m_128459_("despawn_time") > 1200) {
			if (!entity.m_9236_().m_5776_())
				entity.m_146870_();
		} else {
			entity.getPersistentData().m_128347_("despawn_time", entity.getPersistentData().m_128459_("despawn_time") + 1);
		}
	}

	/**
	 * Mirrors the portal's own particle cadence at the stored destination: smoke on every call,
	 * and SINK_PORTAL only when the portal's own f_19797_ mod 8 is 1.
	 */
	private static void worldSwitch23(LevelAccessor world, Entity entity) {
		if (entity.f_19797_ % 8 == 1) {
			ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) (LanvirelModParticleTypes.SINK_PORTAL.get()), entity.getPersistentData().m_128459_("overworld_spawn_x"),
					entity.getPersistentData().m_128459_("overworld_spawn_y"), entity.getPersistentData().m_128459_("overworld_spawn_z"), 0, 0, 0, 0, 2, true);
		}
		ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) (LanvirelModParticleTypes.HEAVY_SMOKE.get()), entity.getPersistentData().m_128459_("overworld_spawn_x"),
				entity.getPersistentData().m_128459_("overworld_spawn_y"), entity.getPersistentData().m_128459_("overworld_spawn_z"), 0, 0, 0, 0, 2, true);
	}
}
