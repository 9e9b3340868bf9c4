// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity;

public interface SpawnPlacementTypes {
	/**
	 * This only checks for air over non-air. The host also checks the floor's spawn rules, and
	 * that the spot and the block above it are free of collisions and fluid.
	 */
	SpawnPlacementType ON_GROUND = (level, pos, type) -> level.getBlockState(pos).isAir() && !level.getBlockState(pos.below()).isAir();
}
