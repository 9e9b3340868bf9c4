/*
 * Follows the owner while staying outside a stop radius, repaths at most every ten game ticks and
 * can teleport the animal near a distant owner. start caches the owner and resets the repath
 * throttle when the owner's UUID changes. Both canContinueToUse and tick drop out once the cached
 * owner is no longer the animal's owner. tick stops inside the stop radius, tries tryTeleport
 * beyond the teleport threshold, and otherwise walks with moveTo, also when all sixteen teleport
 * spots fail.
 */
package net.lanvirel.entity.ai;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SpacedFollowOwnerGoal extends FollowOwnerGoal {
	private final TamableAnimal tame;
	private final double speed;
	private final double stop;
	private final double teleportThreshold;
	private final double placement;
	private final boolean teleport;
	private LivingEntity owner;
	private UUID lastOwner;
	private long lastUpdate = Long.MIN_VALUE;
	private long nextUpdate = Long.MIN_VALUE;

	/**
	 * Non-finite input takes the fallback; finite input is clamped into 0..maximum.
	 */
	private static double bounded(double value, double fallback, double maximum) {
		return Double.isFinite(value) ? Math.max(0, Math.min(maximum, value)) : fallback;
	}

	private static float stop(double value) {
		return (float) bounded(value, 3, 256);
	}

	/**
	 * Keeps the start distance at least half a block past the stop distance: start 2 with stop 3
	 * becomes 3.5.
	 */
	private static float start(double start, double stop) {
		return (float) Math.max(stop(stop) + 0.5, bounded(start, 10, 512));
	}

	public SpacedFollowOwnerGoal(TamableAnimal tame, double speed, double start, double stop, boolean teleport, double after, double placement) {
		// The parent goal receives the same clamped speed, start and stop distances that the
		// fields use.
		super(tame, bounded(speed, 1, 16), start(start, stop), stop(stop));
		this.tame = tame;
		this.speed = bounded(speed, 1, 16);
		this.stop = stop(stop);
		this.teleport = teleport;
		// Placement stays at least a block past the stop radius: a NaN placement falls back to 5,
		// but with stop 8 it becomes 9.
		this.placement = Math.max(this.stop + 1, bounded(placement, 5, 512));
		// Placement is always at least 2 below the threshold, so a landing spot is closer than the
		// threshold. Defaults of start 10, stop 3, placement 5 and after 32 give max(11, 7, 32) =
		// 32.
		this.teleportThreshold = Math.max(Math.max(start(start, stop) + 1, this.placement + 2), bounded(after, 32, 1024));
	}

	@Override
	public void start() {
		super.start();
		this.owner = this.tame.getOwner();
		if (this.owner != null && !this.owner.getUUID().equals(this.lastOwner)) {
			this.lastOwner = this.owner.getUUID();
			// A new owner resets the repath throttle.
			this.nextUpdate = Long.MIN_VALUE;
			this.lastUpdate = Long.MIN_VALUE;
		}
	}

	@Override
	public boolean canContinueToUse() {
		// Compares references, so a change of owner ends the goal.
		return this.owner != null && this.tame.getOwner() == this.owner && super.canContinueToUse();
	}

	@Override
	public void stop() {
		super.stop();
		this.owner = null;
	}

	@Override
	public void tick() {
		// Only navigation stops here; canContinueToUse ends the goal.
		if (this.owner == null || this.tame.getOwner() != this.owner || !this.owner.isAlive()) {
			this.tame.getNavigation().stop();
			return;
		}
		double distance = this.tame.distanceToSqr(this.owner);
		// Squared distances are compared, so no square root is needed.
		if (distance <= this.stop * this.stop) {
			this.tame.getNavigation().stop();
			return;
		}
		this.tame.getLookControl().setLookAt(this.owner, 10, this.tame.getMaxHeadXRot());
		long now = this.tame.level().getGameTime();
		// Repath at most every ten ticks; a game time that moved backwards
		// forces an update.
		if (now >= this.lastUpdate && now < this.nextUpdate)
			return;
		this.lastUpdate = now;
		this.nextUpdate = now + 10;
		// Riding or carrying animals never teleport; when tryTeleport finds no spot, the animal
		// walks instead.
		if (this.teleport && distance >= this.teleportThreshold * this.teleportThreshold
				&& !this.tame.isPassenger() && !this.tame.isVehicle() && this.tryTeleport())
			return;
		this.tame.getNavigation().moveTo(this.owner, this.speed);
	}

	private boolean tryTeleport() {
		Level level = this.tame.level();
		// A random starting angle varies the landing spots between calls.
		double start = this.tame.getRandom().nextDouble() * Math.PI * 2.0;
		for (int attempt = 0; attempt < 16; attempt++) {
			// Attempts 0..7 try eight directions 45 degrees apart at the owner's block level;
			// attempts 8..15 repeat them one block up on even attempts and one block down on odd
			// ones.
			double angle = start + (attempt % 8) * Math.PI / 4;
			int vertical = attempt < 8 ? 0 : (attempt % 2 == 0 ? 1 : -1);
			BlockPos position = BlockPos.containing(this.owner.getX() + Math.cos(angle) * this.placement,
					Math.floor(this.owner.getY()) + vertical, this.owner.getZ() + Math.sin(angle) * this.placement);
			// Centring on the block can pull the spot inside the stop radius, which the next check
			// catches.
			double x = position.getX() + 0.5, y = position.getY(), z = position.getZ() + 0.5;
			double ownerDistance = (x - this.owner.getX()) * (x - this.owner.getX())
					+ (z - this.owner.getZ()) * (z - this.owner.getZ());
			// Skip spots inside the stop zone.
			if (ownerDistance < (this.stop + 0.25) * (this.stop + 0.25) || level.isOutsideBuildHeight(position)
					|| !level.hasChunkAt(position))
				continue;
			AABB box = this.tame.getBoundingBox().move(x - this.tame.getX(), y - this.tame.getY(),
					z - this.tame.getZ());
			// Test the destination footprint, not only its bottom-centre.
			if (box.intersects(this.owner.getBoundingBox()) || !level.getWorldBorder().isWithinBounds(box))
				continue;
			// The footprint grown by one block per side; shifting by 4 gives chunk columns and
			// floors negatives, so -1 maps to -1 and 17 to 1.
			int minX = (int) Math.floor(box.minX) - 1, minZ = (int) Math.floor(box.minZ) - 1;
			int maxX = (int) Math.ceil(box.maxX) + 1, maxZ = (int) Math.ceil(box.maxZ) + 1;
			// Footprints spanning more than eight chunk columns on an axis are skipped before
			// hasChunksAt is asked. The spot must then be walkable, not on leaves, and free of
			// collisions.
			if ((maxX >> 4) - (minX >> 4) > 7 || (maxZ >> 4) - (minZ >> 4) > 7
					|| !level.hasChunksAt(new BlockPos(minX, position.getY(), minZ),
							new BlockPos(maxX, position.getY(), maxZ))
					|| WalkNodeEvaluator.getPathTypeStatic(this.tame, position) != PathType.WALKABLE
					|| level.getBlockState(position.below()).getBlock() instanceof LeavesBlock
					|| !level.noCollision(this.tame, box))
				continue;
			// Zeroing motion and fall distance and stopping navigation keep the old path and
			// momentum from carrying over to the new spot.
			this.tame.snapTo(x, y, z, this.tame.getYRot(), this.tame.getXRot());
			this.tame.setDeltaMovement(Vec3.ZERO);
			this.tame.fallDistance = 0;
			this.tame.getNavigation().stop();
			return true;
		}
		return false;
	}
}
