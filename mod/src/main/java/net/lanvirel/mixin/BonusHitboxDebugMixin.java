/*
 * Adds a green outline for the bonus hitbox of each loaded, living entity when the entity hitbox
 * debug entry is on. The entity exposes the box through BonusHitboxDebugSource. The part entity's
 * box is shifted to its interpolated position and is drawn only if the frustum can see it.
 */
package net.lanvirel.mixin;

import net.lanvirel.entity.BonusHitboxDebugSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.debug.EntityHitboxDebugRenderer;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.util.debug.DebugValueAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws entities' bonus hitboxes in the entity hitbox debug view. */
@Mixin(EntityHitboxDebugRenderer.class)
public abstract class BonusHitboxDebugMixin {
	/**
	 * Injecting at TAIL adds the extra boxes after the vanilla gizmos and reuses the frustum
	 * passed to the method.
	 */
	@Inject(method = "emitGizmos(DDDLnet/minecraft/util/debug/DebugValueAccess;Lnet/minecraft/client/renderer/culling/Frustum;F)V", at = @At("TAIL"))
	private void geckoRenderer$bonusHitboxes(double camX, double camY, double camZ, DebugValueAccess debugValueAccess, Frustum frustum, float tickProgress, CallbackInfo callback) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null || !minecraft.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES)) return;
		for (Entity entity : level.entitiesForRendering()) {
			// Owners that are removed or dead are skipped, and so are parts that are null or
			// removed.
			if (!(entity instanceof BonusHitboxDebugSource source) || entity.isRemoved() || !entity.isAlive()) continue;
			Entity part = source.geckoRendererBonusHitbox();
			if (part == null || part.isRemoved()) continue;
			// Whether tick freezing applies to this entity decides which partial tick the delta
			// tracker returns.
			float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(!level.tickRateManager().isEntityFrozen(entity));
			// The bounding box sits at the part's ticked position, so it is moved by the gap to
			// the interpolated position; for example, x 10.0 with an interpolated x of 9.8 gives
			// an offset of -0.2.
			Vec3 offset = part.getPosition(partialTick).subtract(part.position());
			AABB box = part.getBoundingBox().move(offset);
			if (frustum.isVisible(box)) Gizmos.cuboid(box, GizmoStyle.stroke(0xFF00FF00));
		}
	}
}
