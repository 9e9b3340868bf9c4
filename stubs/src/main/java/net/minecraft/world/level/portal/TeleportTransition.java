// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot, PostTeleportTransition postTeleportTransition) {
	public static final PostTeleportTransition DO_NOTHING = entity -> {
	};
	// the game loads the chunks around the new place; here every chunk is loaded
	public static final PostTeleportTransition PLACE_PORTAL_TICKET = DO_NOTHING;

	@FunctionalInterface
	public interface PostTeleportTransition {
		void onTransition(Entity entity);
	}
}
