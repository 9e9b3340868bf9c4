// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
// Looks for the block within the search range, walks to it and removes it once within two blocks.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.Block;

public class RemoveBlockGoal extends Goal {
	private final Block blockToRemove;
	private final PathfinderMob mob;
	private final double speedModifier;
	private final int searchRange;
	@Nullable
	private BlockPos blockPos;

	public RemoveBlockGoal(Block blockToRemove, PathfinderMob mob, double speedModifier, int searchRange) {
		this.blockToRemove = blockToRemove;
		this.mob = mob;
		this.speedModifier = speedModifier;
		this.searchRange = searchRange;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
	}

	@Override
	public boolean canUse() {
		if (this.mob.getRandom().nextInt(reducedTickDelay(20)) != 0)
			return false;
		BlockPos origin = this.mob.blockPosition();
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -this.searchRange; dx <= this.searchRange; dx++) {
				for (int dz = -this.searchRange; dz <= this.searchRange; dz++) {
					BlockPos pos = origin.offset(dx, dy, dz);
					if (this.mob.level().getBlockState(pos).is(this.blockToRemove)) {
						this.blockPos = pos;
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean canContinueToUse() {
		return this.blockPos != null && this.mob.level().getBlockState(this.blockPos).is(this.blockToRemove);
	}

	@Override
	public void start() {
		this.mob.getNavigation().moveTo(this.blockPos.getX() + 0.5, this.blockPos.getY(), this.blockPos.getZ() + 0.5, this.speedModifier);
	}

	@Override
	public void stop() {
		this.blockPos = null;
	}

	@Override
	public void tick() {
		// Removes at once, with no mobGriefing check, delay, sounds or particles as in the real
		// goal.
		if (this.blockPos != null && this.mob.position().distanceToSqr(this.blockPos.getX() + 0.5, this.blockPos.getY(), this.blockPos.getZ() + 0.5) < 4.0)
			this.mob.level().removeBlock(this.blockPos, false);
	}
}
