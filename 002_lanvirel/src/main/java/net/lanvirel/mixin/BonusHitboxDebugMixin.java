/*
 * Draws extra outlines in the entity-hitbox debug view. After the vanilla hitbox renderer emits
 * its gizmos, it walks the client level's rendered entities that implement BonusHitboxDebugSource.
 * It then draws each live bonus part's box, moved to the current frame and kept only if the
 * frustum can see it.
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

@Mixin(EntityHitboxDebugRenderer.class)
public abstract class BonusHitboxDebugMixin {

	@Inject(method = "emitGizmos(DDDLnet/minecraft/util/debug/DebugValueAccess;Lnet/minecraft/client/renderer/culling/Frustum;F)V", at = @At("TAIL"))
	private void geckoRenderer$bonusHitboxes(double cameraX, double cameraY, double cameraZ, DebugValueAccess debugValues, Frustum frustum, float partialTick,
			CallbackInfo ci) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		// Nothing is drawn unless a level is loaded and the entity-hitbox debug entry is switched
		// on.
		if (level == null || !minecraft.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES))
			return;
		for (Entity entity : level.entitiesForRendering()) {
			if (!(entity instanceof BonusHitboxDebugSource source))
				continue;
			if (entity.isRemoved() || !entity.isAlive())
				continue;
			for (Entity part : source.geckoRendererBonusHitboxes()) {
				if (part == null || part.isRemoved())
					continue;
				// The box is shifted from the part's ticked position to its interpolated one. With
				// xo=10, x=11 and partial 0.5, displacement is 10.5-11 = -0.5. The flag says
				// whether the owner's ticks run unfrozen.
				float framePartial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(!level.tickRateManager().isEntityFrozen(entity));
				Vec3 displacement = part.getPosition(framePartial).subtract(part.position());
				AABB box = part.getBoundingBox().move(displacement);
				if (frustum.isVisible(box))
					Gizmos.cuboid(box, GizmoStyle.stroke(-16711936));
			}
		}
	}
}
