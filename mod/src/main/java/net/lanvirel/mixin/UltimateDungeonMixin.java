/*
 * Widens the mobs that a dungeon spawner can pick. After vanilla's randomEntityId has chosen a
 * type, this code makes a second roll over the vanilla MOBS count plus thirteen added mod types.
 * If the roll lands in the added range, the chosen added type replaces vanilla's choice.
 */
package net.lanvirel.mixin;

import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.feature.MonsterRoomFeature;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MonsterRoomFeature.class)
public abstract class UltimateDungeonMixin {
	@Shadow @Final private static EntityType<?>[] MOBS;

	@Inject(method = "randomEntityId", at = @At("RETURN"), cancellable = true)
	private void ultimateDungeonMob(RandomSource random, CallbackInfoReturnable<EntityType<?>> ci) {
		// The array is rebuilt on each call, resolving each registry entry through get().
		EntityType<?>[] added = new EntityType<?>[] {LanvirelModEntities.SPIDER_LARVAE.get(), LanvirelModEntities.SILVERFISH_SPECTRE.get(),
				LanvirelModEntities.MOSQUITO_MORBIDITY.get(), LanvirelModEntities.LONG_LEGS_FLY.get(), LanvirelModEntities.ANT_ARSONIST.get(),
				LanvirelModEntities.LOCUST_LANDSCOURGE.get(), LanvirelModEntities.FLY_FESTERER.get(), LanvirelModEntities.MAGGOT_LARVAE.get(),
				LanvirelModEntities.ROACH_RIVERSPAWN.get(), LanvirelModEntities.ANT_ARSONIST_WORKER.get(), LanvirelModEntities.ANT_ARSONIST_SOLDIER.get(),
				LanvirelModEntities.ANT_ARSONIST_DRONE.get(), LanvirelModEntities.SWARM_SUMMON.get()};
		// This draws one more value from the random source, on top of vanilla's own draw. For
		// example, if MOBS held 4 entries, pick would range from 0 to 16.
		int pick = random.nextInt(MOBS.length + added.length);
		// Continuing that example, a pick from 0 to 12 returns added[pick], and a pick from 13 to
		// 16 keeps vanilla's result. Each added type then has a 1 in 17 chance.
		if (pick < added.length) ci.setReturnValue(added[pick]);
	}
}
