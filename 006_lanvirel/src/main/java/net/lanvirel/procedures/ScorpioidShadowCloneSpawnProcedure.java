/*
 * Sets up a freshly spawned shadow clone. It records whether any player was near the spawn point
 * and rolls a clone size into the world's map variables. Some spawns also get a different texture,
 * and every living clone gets a short effect of random strength.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.ScorpioidShadowCloneEntity;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ScorpioidShadowCloneSpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// spawnedaway becomes false when at least one Player is found in the zero-size box placed
		// at (x, y, z) and widened by 24, and true otherwise.
		if (!world.m_6443_(Player.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(24), e -> true).isEmpty()) {
			entity.getPersistentData().m_128379_("spawnedaway", false);
		} else {
			entity.getPersistentData().m_128379_("spawnedaway", true);
		}
		// clonesize lives in the shared map variables, not on the entity, so each spawn overwrites
		// it for the whole world. A roll of 5 on 1..10 allows sizes from 1.25 to 30, and any other
		// roll keeps them between 1.25 and 5.
		if (Mth.m_216271_(RandomSource.m_216327_(), 1, 10) == 5) {
			LanvirelModVariables.MapVariables.get(world).clonesize = Mth.m_216263_(RandomSource.m_216327_(), 1.25, 30);
			LanvirelModVariables.MapVariables.get(world).markSyncDirty();
		} else {
			LanvirelModVariables.MapVariables.get(world).clonesize = Mth.m_216263_(RandomSource.m_216327_(), 1.25, 5);
			LanvirelModVariables.MapVariables.get(world).markSyncDirty();
		}
		// Needs a 5 on 1..10 and then a 2 on 1..5 for scorpioidbloodluster2. That gives about 1
		// spawn in 50 that texture and about 4 in 50 scorpioidchaser, while the rest keep their
		// texture.
		if (Mth.m_216271_(RandomSource.m_216327_(), 1, 10) == 5) {
			if (Mth.m_216271_(RandomSource.m_216327_(), 1, 5) == 2) {
				if (entity instanceof ScorpioidShadowCloneEntity animatable)
					animatable.setTexture("scorpioidbloodluster2");
			} else {
				if (entity instanceof ScorpioidShadowCloneEntity animatable)
					animatable.setTexture("scorpioidchaser");
			}
		}
		// Applied only off the client, for 100 ticks, with an amplifier drawn from -6 to 4, as
		// ambient and not visible.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 100, Mth.m_216271_(RandomSource.m_216327_(), -6, 4), true, false));
	}
}
