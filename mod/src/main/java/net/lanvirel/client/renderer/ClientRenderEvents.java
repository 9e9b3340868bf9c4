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
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Per-listener render-event queue. State is reset when the client level changes
 * and pruned once per game tick; queued events are kept for 40 ticks.
 */
public final class ClientRenderEvents {

	private ClientRenderEvents() {
	}

	private record Queued(long sequence, long tick, RenderEventData data) {
	}

	private static final class Cursor {
		long sequence;
		long lastSeen;

		Cursor(long tick) {
			this.lastSeen = tick;
		}
	}

	private static final ArrayDeque<Queued> QUEUE = new ArrayDeque<>();
	private static final Map<Class<?>, Map<String, Cursor>> LISTENERS = new WeakHashMap<>();
	private static final ThreadLocal<ArrayDeque<RenderEventData>> CONTEXT = ThreadLocal.withInitial(ArrayDeque::new);
	private static final LinkedHashMap<UUID, Long> SEEN = new LinkedHashMap<>();
	private static Object world;
	private static long sequence;
	private static long lastTick;
	private static long lastPruned = Long.MIN_VALUE;
	private static int listenerCount;
	private static boolean installed;

	/* Lazily attaches the client tick listener on first use. */
	private static void install() {
		if (installed)
			return;
		installed = true;
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre event) -> scope());
	}

	private static boolean scope() {
		Minecraft mc = Minecraft.getInstance();
		if (!mc.isSameThread())
			return false;
		ClientLevel level = mc.level;
		long tick = level == null ? 0 : level.getGameTime();
		if (world != level || tick < lastTick) {
			QUEUE.clear();
			LISTENERS.clear();
			CONTEXT.get().clear();
			SEEN.clear();
			listenerCount = 0;
			sequence = 0;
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
		while (!QUEUE.isEmpty() && tick - QUEUE.peekFirst().tick() > 40)
			QUEUE.removeFirst();
		SEEN.entrySet().removeIf(e -> tick - e.getValue() > 40);
		listenerCount = 0;
		for (Map<String, Cursor> map : LISTENERS.values()) {
			map.entrySet().removeIf(e -> tick - e.getValue().lastSeen > 200);
			listenerCount += map.size();
		}
	}

	public static void accept(RenderEventData data) {
		if (!scope() || data == null || !data.valid()
				|| !data.dimension().equals(Minecraft.getInstance().level.dimension().toString()))
			return;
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
		if (SEEN.containsKey(data.id()))
			return;
		SEEN.put(data.id(), lastTick);
		while (SEEN.size() > 1024) {
			Iterator<UUID> it = SEEN.keySet().iterator();
			it.next();
			it.remove();
		}
		QUEUE.addLast(new Queued(++sequence, lastTick, data));
		while (QUEUE.size() > 256)
			QUEUE.removeFirst();
	}

	public static boolean next(Class<?> scope, String listener, String key) {
		if (!scope() || scope == null || listener == null || listener.isBlank() || listener.length() > 64 || key == null
				|| key.isBlank() || key.length() > 64)
			return false;
		install();
		Map<String, Cursor> map = LISTENERS.computeIfAbsent(scope, k -> new HashMap<>());
		String name = listener + "\u0000" + key;
		Cursor cursor = map.get(name);
		if (cursor == null) {
			if (listenerCount >= 256)
				return false;
			cursor = new Cursor(lastTick);
			map.put(name, cursor);
			listenerCount++;
		}
		cursor.lastSeen = lastTick;
		if (cursor.sequence >= sequence)
			return false;
		for (Queued event : QUEUE) {
			if (event.sequence() <= cursor.sequence)
				continue;
			cursor.sequence = event.sequence();
			if (event.data().key().equals(key)) {
				CONTEXT.get().push(event.data());
				return true;
			}
		}
		return false;
	}

	public static void end() {
		if (!CONTEXT.get().isEmpty())
			CONTEXT.get().pop();
	}

	public static double number(String field) {
		if (CONTEXT.get().isEmpty())
			return 0;
		RenderEventData e = CONTEXT.get().peek();
		return switch (field) {
			case "X" -> e.x();
			case "Y" -> e.y();
			case "Z" -> e.z();
			case "N1" -> e.n1();
			case "N2" -> e.n2();
			case "N3" -> e.n3();
			case "N4" -> e.n4();
			default -> 0;
		};
	}

	public static String text(String field) {
		if (CONTEXT.get().isEmpty())
			return "";
		RenderEventData e = CONTEXT.get().peek();
		return switch (field) {
			case "KEY" -> e.key();
			case "ID" -> e.id().toString();
			case "TEXT1" -> e.text1();
			case "TEXT2" -> e.text2();
			default -> "";
		};
	}
}
