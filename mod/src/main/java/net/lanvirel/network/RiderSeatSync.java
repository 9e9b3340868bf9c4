/*
 * Checks a requested seat height on the server before handing it to the mount.
 */
package net.lanvirel.network;

import net.lanvirel.entity.RiderBoneMount;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class RiderSeatSync {
    private RiderSeatSync() {}

    public static void apply(Player sender, int mountId, float height) {
        // The sender must be a living server player, and the mount must be its current vehicle,
        // alive, matching mountId and ridden by the sender as first passenger.
        if (!(sender instanceof ServerPlayer player) || !player.isAlive()) return;

        Entity mount = player.getVehicle();

        if (mount == null || mount.getId() != mountId || !mount.isAlive() || mount.getFirstPassenger() != sender
                || !(mount instanceof RiderBoneMount settings)) {
            return;
        }

        String bone = settings.ultimateRiderBone();
        // The request is dropped when the bone is null or blank, or when the height is infinite or
        // beyond 256 in either direction. For example, -300.0 is rejected and 12.5 passes.
        if (bone == null || bone.isBlank() || Float.isInfinite(height)
                || Float.isFinite(height) && Math.abs(height) > 256.0F) {
            return;
        }

        settings.ultimateAcceptSeatHeight(sender, height);
    }
}
