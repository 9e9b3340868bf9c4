// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

public class TryFindWaterGoal extends Goal {
	private final PathfinderMob mob;

	public TryFindWaterGoal(PathfinderMob mob) {
		this.mob = mob;
	}

	@Override
	public boolean canUse() {
		return this.mob.onGround() && !this.mob.isInWater();
	}

	@Override
	public boolean canContinueToUse() {
		return false;
	}

	@Override
	public void start() {
		BlockPos origin = this.mob.blockPosition();
		for (int dx = -2; dx <= 2; dx++) {
			for (int dy = -2; dy <= 2; dy++) {
				for (int dz = -2; dz <= 2; dz++) {
					BlockPos pos = origin.offset(dx, dy, dz);
					// Any fluid counts, lava included; the real goal looks for water only.
					if (!this.mob.level().getBlockState(pos).getFluidState().isEmpty()) {
						this.mob.getNavigation().moveTo(pos.getX(), pos.getY(), pos.getZ(), 1.0);
						return;
					}
				}
			}
		}
	}
}
