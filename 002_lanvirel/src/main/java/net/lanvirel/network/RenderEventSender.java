/*
 * Turns a render request into RenderEventMessage packets for players within range of the origin.
 * send rejects non-server levels and bad radii, builds and validates the event data, then hands
 * off to dispatch on the server thread. dispatch charges a per-level budget stored in BUDGETS and
 * fans the packet out over the level's player list.
 */
package net.lanvirel.network;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelAccessor;

/**
 * Broadcasts a render event to the players near its origin.
 *
 * <h3>Rate limiting</h3>
 * A per-level budget (re-anchored to the level's game time) caps how many render
 * events are accepted and how many packet deliveries are made per tick. Excess
 * events are dropped silently.
 * <ul>
 *   <li>{@link #MAX_EVENTS_PER_TICK} — events accepted per tick.</li>
 *   <li>{@link #MAX_DELIVERIES_PER_TICK} — total player-deliveries per tick
 *       (one event can fan out to many players, hence a separate, larger cap).</li>
 *   <li>{@link #MAX_RADIUS} — hard clamp on the delivery radius.</li>
 * </ul>
 *
 * Players whose client cannot receive {@link RenderEventMessage} are skipped.
 */
public final class RenderEventSender {
	private RenderEventSender() {}

	/** Accepted render events per level-tick. */
	private static final int MAX_EVENTS_PER_TICK = 128;
	/** Total player deliveries per level-tick (one event may fan out to many). */
	private static final int MAX_DELIVERIES_PER_TICK = 4096;
	/** Hard ceiling on the delivery radius, regardless of what the caller passes. */
	private static final double MAX_RADIUS = 512.0;

	/** Per-level budget state, kept in a weak-keyed map so it doesn't leak levels. */
	private static final class Budget {
		/**
		 * Starting at Long.MIN_VALUE means that, for any other game time, the first dispatch in a
		 * level sees a new tick and zeroes both counters.
		 */
		long tick = Long.MIN_VALUE; // last game-tick the counters were reset for
		int events;
		int deliveries;
	}

	/**
	 * Only dispatch reads or writes this map, and dispatch always runs on the server thread, which
	 * matters because WeakHashMap has no synchronisation of its own.
	 */
	private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();

	/**
	 * @param world     the level the event happens in; ignored unless it is a server level.
	 * @param key       effect key.
	 * @param x,y,z     effect origin.
	 * @param radius    delivery radius in blocks (clamped to {@link #MAX_RADIUS}).
	 * @param n1,n2,n3,n4 numeric event parameters (see {@link RenderEventData}).
	 * @param text1,text2 text event parameters (see {@link RenderEventData}).
	 */
	public static void send(LevelAccessor world, String key, double x, double y, double z, double radius, double n1,
			double n2, double n3, double n4, String text1, String text2) {
		// Checked first so the RenderEventData constructor below never runs off a server level.
		if (!(world instanceof ServerLevel serverLevel) || !Double.isFinite(radius) || radius < 0)
			return;
		// A fresh random UUID makes each send a separate event, even when the key and position
		// repeat. The dimension is passed as the string form of its key.
		RenderEventData data = new RenderEventData(key, UUID.randomUUID(),
				serverLevel.dimension().toString(), x, y, z, n1, n2, n3, n4, text1, text2);
		if (!data.valid())
			return;

		// The radius has already been checked as finite and non-negative, so 1000 becomes 512
		// while 20 stays 20.
		double clampedRadius = Math.min(MAX_RADIUS, radius);
		// Serialize onto the server thread so the per-level budget and player list are touched safely.
		if (!serverLevel.getServer().isSameThread()) {
			serverLevel.getServer().execute(() -> dispatch(serverLevel, data, clampedRadius));
			return;
		}
		dispatch(serverLevel, data, clampedRadius);
	}

	private static void dispatch(ServerLevel level, RenderEventData data, double radius) {
		Budget budget = BUDGETS.computeIfAbsent(level, l -> new Budget());
		// The counters belong to one game tick, so many sends within the same tick accumulate
		// against a single budget.
		long tick = level.getGameTime();
		if (budget.tick != tick) {
			budget.tick = tick;
			budget.events = 0;
			budget.deliveries = 0;
		}
		// Once 128 events have been accepted in this tick, later events are dropped before they
		// can use any delivery budget.
		if (budget.events >= MAX_EVENTS_PER_TICK)
			return;
		budget.events++;

		// Comparing squared distances avoids a square root; for example, a radius of 16 compares
		// against 256.
		double radiusSq = radius * radius;
		double ox = data.x(), oy = data.y(), oz = data.z();
		for (ServerPlayer player : level.players()) {
			// The negated form also skips a player whose distance comes out as NaN.
			if (!(player.distanceToSqr(ox, oy, oz) <= radiusSq))
				continue;
			// When the cap is reached, the remaining in-range players get nothing for this event,
			// but the event still counts as accepted.
			if (budget.deliveries >= MAX_DELIVERIES_PER_TICK)
				break;
			// Players who cannot receive the packet are skipped without using any of the delivery
			// budget.
			if (!ServerPlayNetworking.canSend(player, RenderEventMessage.TYPE))
				continue;
			ServerPlayNetworking.send(player, new RenderEventMessage(data));
			budget.deliveries++;
		}
	}
}
