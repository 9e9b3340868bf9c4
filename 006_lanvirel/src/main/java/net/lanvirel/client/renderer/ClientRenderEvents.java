/*
 * Buffers render events on the client and lets named listeners take them one at a time. accept
 * drops duplicate ids, then queues each event with a rising sequence number and the current tick.
 * next moves a per-listener cursor through the queue and pushes the first matching event onto a
 * thread-local stack, which number and text read. A true result from next should be paired with
 * end, or that stack keeps growing. scope runs on every call, and at the end of each client tick
 * once install has run.
 */
package net.lanvirel.client.renderer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lanvirel.network.RenderEventData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public final class ClientRenderEvents {
	private ClientRenderEvents() {
	}

	private record Queued(long sequence, long tick, RenderEventData data) {
	}

	/**
	 * sequence is the last event this cursor passed; lastSeen is the tick it was last polled, used
	 * to expire it after 200 ticks.
	 */
	private static final class Cursor {
		long sequence;
		long lastSeen;

		Cursor(long tick) {
			this.lastSeen = tick;
		}
	}

	private static final ArrayDeque<Queued> QUEUE = new ArrayDeque<>();
	/**
	 * Weak keys let a listener class be dropped when nothing else holds it.
	 */
	private static final Map<Class<?>, Map<String, Cursor>> LISTENERS = new WeakHashMap<>();
	private static final ThreadLocal<ArrayDeque<RenderEventData>> CONTEXT =
			ThreadLocal.withInitial(ArrayDeque::new);
	/**
	 * Insertion order lets the oldest ids be evicted first.
	 */
	private static final LinkedHashMap<UUID, Long> SEEN = new LinkedHashMap<>();
	private static Object world;
	private static long sequence;
	private static long lastTick;
	private static long lastPruned = Long.MIN_VALUE;
	private static int listenerCount;
	private static boolean installed;

	private static void install() {
		if (installed) {
			return;
		}
		installed = true;
		MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
			if (event.phase == TickEvent.Phase.END) {
				scope();
			}
		});
	}

	// Resets all state when the level changes or time goes backwards, and prunes once per tick
	private static boolean scope() {
		Minecraft mc = Minecraft.m_91087_();
		// If the m_18695_ check fails, nothing is reset or pruned, and callers get false.
		if (!mc.m_18695_()) {
			return false;
		}
		ClientLevel level = mc.f_91073_;
		long tick = level == null ? 0L : level.m_46467_();
		if (world != level || tick < lastTick) {
			QUEUE.clear();
			LISTENERS.clear();
			CONTEXT.get().clear();
			SEEN.clear();
			listenerCount = 0;
			sequence = 0L;
			lastPruned = Long.MIN_VALUE;
			world = level;
		}
		lastTick = tick;
		if (lastPruned != tick) {
			prune(tick);
			lastPruned = tick;
		}
		return level != null;
	}

	private static void prune(long tick) {
		// Ticks are added in order, so old events sit at the front. Example: at tick 100, events
		// stamped 59 or earlier are dropped.
		while (!QUEUE.isEmpty() && tick - QUEUE.peekFirst().tick() > 40L) {
			QUEUE.removeFirst();
		}
		SEEN.entrySet().removeIf(entry -> tick - entry.getValue() > 40L);
		// The listener total is recounted from the surviving cursors.
		listenerCount = 0;
		for (Map<String, Cursor> listeners : LISTENERS.values()) {
			listeners.entrySet().removeIf(entry -> tick - entry.getValue().lastSeen > 200L);
			listenerCount += listeners.size();
		}
	}

	/**
	 * Events must be valid and match the current dimension. The three shape keys go to
	 * ClientShapes before the duplicate check and are never queued.
	 */
	public static void accept(RenderEventData data) {
		if (!scope() || data == null || !data.valid() ||
				!data.dimension().equals(Minecraft.m_91087_().f_91073_.m_46472_().toString())) {
			return;
		}
		if (data.key().equals("lanvirel:shared_shape_v1")) {
			ClientShapes.accept(data);
			return;
		}
		if (data.key().equals("lanvirel:shared_shape_length_v1")) {
			ClientShapes.acceptLength(data);
			return;
		}
		if (data.key().equals("lanvirel:shared_shape_stop_v1")) {
			ClientShapes.acceptStop(data);
			return;
		}
		install();
		if (SEEN.containsKey(data.id())) {
			return;
		}
		SEEN.put(data.id(), lastTick);
		// Keeps at most 1024 ids by dropping the oldest; the queue is likewise capped at 256.
		while (SEEN.size() > 1024) {
			Iterator<UUID> iterator = SEEN.keySet().iterator();
			iterator.next();
			iterator.remove();
		}
		QUEUE.addLast(new Queued(++sequence, lastTick, data));
		while (QUEUE.size() > 256) {
			QUEUE.removeFirst();
		}
	}

	/**
	 * Listener and key must be 1 to 64 characters. A cursor is keyed by listener, NUL and key, and
	 * a new one starts at sequence 0, so it sees every event still queued. No new cursors are made
	 * once 256 exist.
	 */
	public static boolean next(Class<?> scope, String listener, String key) {
		if (!scope() || scope == null || listener == null || listener.isBlank()
				|| listener.length() > 64 || key == null || key.isBlank() || key.length() > 64) {
			return false;
		}
		install();
		Map<String, Cursor> map = LISTENERS.computeIfAbsent(scope, ignored -> new HashMap<>());
		String name = listener + "\0" + key;
		Cursor cursor = map.get(name);
		if (cursor == null) {
			if (listenerCount >= 256) {
				return false;
			}
			cursor = new Cursor(lastTick);
			map.put(name, cursor);
			listenerCount++;
		}
		cursor.lastSeen = lastTick;
		if (cursor.sequence >= sequence) {
			return false;
		}
		// The cursor also moves past events that do not match, so each event is seen at most once
		// per cursor.
		for (Queued event : QUEUE) {
			if (event.sequence() > cursor.sequence) {
				cursor.sequence = event.sequence();
				if (event.data().key().equals(key)) {
					CONTEXT.get().push(event.data());
					return true;
				}
			}
		}
		return false;
	}

	public static void end() {
		if (!CONTEXT.get().isEmpty()) {
			CONTEXT.get().pop();
		}
	}

	/**
	 * With no current event, or an unknown field, this returns 0.0; text likewise returns an empty
	 * string.
	 */
	public static double number(String field) {
		if (CONTEXT.get().isEmpty()) {
			return 0.0;
		}
		RenderEventData data = CONTEXT.get().peek();
		return switch (field) {
			case "X" -> data.x();
			case "Y" -> data.y();
			case "Z" -> data.z();
			case "N1" -> data.n1();
			case "N2" -> data.n2();
			case "N3" -> data.n3();
			case "N4" -> data.n4();
			default -> 0.0;
		};
	}

	public static String text(String field) {
		if (CONTEXT.get().isEmpty()) {
			return "";
		}
		RenderEventData data = CONTEXT.get().peek();
		return switch (field) {
			case "KEY" -> data.key();
			case "ID" -> data.id().toString();
			case "TEXT1" -> data.text1();
			case "TEXT2" -> data.text2();
			default -> "";
		};
	}
}
