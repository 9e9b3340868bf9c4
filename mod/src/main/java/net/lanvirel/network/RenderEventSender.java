/*
 * Sends a render event to the server players near a point. send picks a random id, then sendWithId
 * drops non-server levels, ranges that are not finite or are negative, and event data that is not
 * valid. It caps the range at 512 and makes sure dispatch runs on the server thread. dispatch
 * keeps a budget for each level in a weak map and resets it whenever the game time changes.
 */
package net.lanvirel.network;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RenderEventSender {
    private RenderEventSender() {}
    // Per-level counters that cap events and packet deliveries within a single game tick
    private static final class Budget {
        long tick = Long.MIN_VALUE; int events; int deliveries;
    }
    private static final Map<ServerLevel, Budget> BUDGETS =
            new WeakHashMap<>();
    public static void send(LevelAccessor level, String key, double x,
                            double y, double z, double range, double n1, double n2, double n3, double n4,
                            String text1, String text2) {
        sendWithId(level, UUID.randomUUID(), key, x, y, z, range, n1, n2, n3, n4, text1, text2);
    }
    // Same as send, with the event id given by the caller (clients match later events to it)
    public static void sendWithId(LevelAccessor level, UUID id, String key, double x,
                            double y, double z, double range, double n1, double n2, double n3, double n4,
                            String text1, String text2) {
        if (!(level instanceof ServerLevel l) || !Double.isFinite(range) || range < 0)
            return;
        RenderEventData data = new RenderEventData(key, id,
                l.dimension().toString(), x, y, z, n1, n2, n3, n4, text1, text2);
        if (!data.valid()) return;
        double boundedRange = Math.min(512, range);
        // Work from other threads is queued on the server, so BUDGETS is only touched from one
        // thread.
        if (!l.getServer().isSameThread()) {
            l.getServer().execute(() -> dispatch(l, data, boundedRange));
            return;
        }
        dispatch(l, data, boundedRange);
    }
    private static void dispatch(ServerLevel level, RenderEventData data,
                                 double range) {
        Budget budget = BUDGETS.computeIfAbsent(level, k -> new Budget());
        long tick = level.getGameTime();
        // A new game time starts a fresh budget for both counters.
        if (budget.tick != tick) { budget.tick = tick; budget.deliveries = 0; budget.events = 0; }
        // An event counts against the 128-event cap even when no player is in range.
        if (budget.events >= 128) return;
        budget.events++;
        for (ServerPlayer player : level.players()) {
            // Squared distances are compared, so a range of 10 checks against 100.
            if (player.distanceToSqr(data.x(), data.y(), data.z()) > range * range)
                continue;
            // Players later in the list get nothing once 4096 deliveries are reached this tick.
            if (budget.deliveries >= 4096) break;
            PacketDistributor.sendToPlayer(player, new RenderEventMessage(data));
            budget.deliveries++;
        }
    }
}
