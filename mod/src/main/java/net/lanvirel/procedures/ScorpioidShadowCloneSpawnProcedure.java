/*
 * At shadow clone spawn, records in the clone's NBT whether any player was near, rolls a new
 * world-wide clonesize and may swap the clone's texture. It also gives the clone 100 ticks of
 * ambient levitation with no particles. Each roll uses a freshly created RandomSource, so the
 * rolls are independent of one another.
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
		// A null entity returns before anything is rolled, so the shared clonesize keeps its old
		// value.
		if (entity == null)
			return;
		// spawnedaway is true only when no Player is within 24 of (x, y, z), measured as a box
		// grown from that single point.
		entity.getPersistentData().putBoolean("spawnedaway", world.getEntitiesOfClass(Player.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(x, y, z)).inflate(24), e -> true).isEmpty());
		// One roll in ten (a 5 from 1..10) allows clonesize up to 30; otherwise it stays between
		// 1.25 and 5. clonesize is world-wide, so each spawn overwrites it.
		LanvirelModVariables.MapVariables.get(world).clonesize = Mth.nextDouble(RandomSource.create(), 1.25, Mth.nextInt(RandomSource.create(), 1, 10) == 5 ? 30 : 5);
		// The map variables are marked for syncing right after the clonesize write. Mth.nextDouble
		// gives min plus a random fraction of the range. When the 1-in-10 roll hits, a draw at the
		// midpoint gives 1.25 + (30 - 1.25) / 2 = 15.625.
		LanvirelModVariables.MapVariables.get(world).markSyncDirty();
		// Overall texture odds are 2% scorpioidbloodluster2 and 8% scorpioidchaser; otherwise the
		// texture is left unchanged.
		if (Mth.nextInt(RandomSource.create(), 1, 10) == 5 && entity instanceof ScorpioidShadowCloneEntity animatable)
			animatable.setTexture(Mth.nextInt(RandomSource.create(), 1, 5) == 2 ? "scorpioidbloodluster2" : "scorpioidchaser");
		// The amplifier is drawn from -6 to 4, so it can be negative.
		if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
			_entity.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 100, Mth.nextInt(RandomSource.create(), -6, 4), true, false));
	}
}
