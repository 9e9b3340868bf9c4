/*
 * Holds server-side shape state for each level and tells clients when to draw it. A definition is
 * started with begin, filled through a builder that can be pushed onto a thread-local stack, and
 * stored by name with cache. spawn creates a timed instance from that definition and sends its
 * wire form to clients. Instances can be stopped, resized with setLength and synced after each
 * level tick. hits and entityHits test entities against live instances and report each entity once
 * per instance. The entry points that take a world act only on a ServerLevel on its server thread.
 */
package net.lanvirel.shape;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lanvirel.network.RenderEventSender;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "lanvirel")
public final class ServerShapes {
	/**
	 * These three keys name the spawn, length and stop messages sent through RenderEventSender.
	 */
	public static final String PACKET_KEY = "lanvirel:shared_shape_v1";
	public static final String LENGTH_PACKET_KEY = "lanvirel:shared_shape_length_v1";
	public static final String STOP_PACKET_KEY = "lanvirel:shared_shape_stop_v1";
	/**
	 * Caps per level: once a cap is reached, further definitions or spawns are dropped without
	 * notice.
	 */
	private static final int MAX_DEFINITIONS_PER_LEVEL = 128;
	private static final int MAX_LIVE_SHAPES_PER_LEVEL = 32;
	/**
	 * Weak keys let a level's state be dropped once the level itself is no longer referenced.
	 */
	private static final Map<ServerLevel, State> LEVELS = new WeakHashMap<>();

	/**
	 * Store for one level: named definitions in insertion order, plus the live instances spawned
	 * from them.
	 */
	private static final class State {
		final Map<String, SharedShape> definitions = new LinkedHashMap<>();
		final List<Instance> instances = new ArrayList<>();
	}

	/**
	 * One spawned shape: the definition it was built from, plus its position, start tick and
	 * clamped duration.
	 */
	private static final class Instance {
		/**
		 * A random id lets the stop and length messages name this exact instance.
		 */
		final UUID id = UUID.randomUUID();
		final String name;
		final SharedShape shape;
		final double x, y, z;
		final long start;
		final int duration;
		/**
		 * True when spawned with a length; at most one such instance may exist per name.
		 */
		final boolean controlled;
		/**
		 * Ids already reported, so each entity is returned at most once per instance.
		 */
		final Set<UUID> hit = new HashSet<>();
		/**
		 * A negative scale means the instance follows time-based scaling instead of a set length.
		 */
		double manualScale = -1, sentScale = -1;
		/**
		 * Game tick of the last message for this instance, used to space out length updates.
		 */
		long sentAt;
		/**
		 * The minimum value makes the first check in any tick go ahead.
		 */
		long playersCheckedAt = Long.MIN_VALUE;
		long entitiesCheckedAt = Long.MIN_VALUE;

		Instance(String name, SharedShape shape, double x, double y, double z, long start, int duration, boolean controlled) {
			this.name = name;
			this.shape = shape;
			this.x = x;
			this.y = y;
			this.z = z;
			this.start = start;
			this.duration = duration;
			this.controlled = controlled;
		}
	}

	/**
	 * Per-thread stack; the thread-local is removed when it empties so idle threads hold no deque.
	 */
	private static final ThreadLocal<ArrayDeque<SharedShape.Builder>> BUILDERS = ThreadLocal.withInitial(ArrayDeque::new);

	private ServerShapes() {
	}

	/**
	 * Makes the builder current for this thread until the matching pop.
	 */
	public static void push(SharedShape.Builder builder) {
		BUILDERS.get().push(builder);
	}

	/**
	 * Returns the top builder for this thread, or null if none is pushed. In the null case the
	 * thread-local is cleared, so this lookup leaves no empty deque behind.
	 */
	public static SharedShape.Builder builder() {
		var builders = BUILDERS.get();
		var builder = builders.peek();
		if (builder == null)
			BUILDERS.remove();
		return builder;
	}

	public static void pop() {
		var builders = BUILDERS.get();
		// Throws if called without a matching push.
		builders.pop();
		if (builders.isEmpty())
			BUILDERS.remove();
	}

	/** Returns a new builder, or null if the name is already defined or the level holds too many definitions. */
	public static SharedShape.Builder begin(LevelAccessor world, String name) {
		// Creating the State here gives the level an entry even if the builder is never cached.
		if (!(world instanceof ServerLevel level) || !level.getServer().isSameThread() || !valid(name))
			return null;
		Map<String, SharedShape> definitions = LEVELS.computeIfAbsent(level, ignored -> new State()).definitions;
		// The builder is not stored anywhere; the name is defined only once the caller passes it
		// to cache.
		return definitions.containsKey(name) || definitions.size() >= MAX_DEFINITIONS_PER_LEVEL ? null : new SharedShape.Builder();
	}

	/** Caches the built shape for future spawns with the same name. */
	public static void cache(LevelAccessor world, String name, SharedShape.Builder builder) {
		if (!(world instanceof ServerLevel level) || !valid(name) || !level.getServer().isSameThread())
			return;
		State state = LEVELS.computeIfAbsent(level, ignored -> new State());
		// Limits are checked again because other definitions may have been cached since begin; the
		// first definition for a name wins.
		if (state.definitions.size() >= MAX_DEFINITIONS_PER_LEVEL || state.definitions.containsKey(name))
			return;
		// A null build result stores nothing, leaving the name free for a later try.
		SharedShape shape = builder.build();
		if (shape != null)
			state.definitions.put(name, shape);
	}

	/** Removes the reusable definition only. Active instances keep their snapshot. */
	public static void forget(LevelAccessor world, String name) {
		// Removing a name that is not defined does nothing.
		if (world instanceof ServerLevel level && level.getServer().isSameThread() && LEVELS.get(level) != null)
			LEVELS.get(level).definitions.remove(name);
	}

	/**
	 * Time-scaled spawn: -1 means no initial length.
	 */
	public static void spawn(LevelAccessor world, String name, double x, double y, double z, double duration, double color) {
		spawn(world, name, x, y, z, duration, color, -1);
	}

	public static void spawnControlled(LevelAccessor world, String name, double x, double y, double z, double duration,
			double color, double initialLength) {
		// Non-finite lengths are ignored; negatives become 0, so this path always yields a
		// controlled instance.
		if (Double.isFinite(initialLength))
			spawn(world, name, x, y, z, duration, color, Math.max(0, initialLength));
	}

	/**
	 * Returns without effect for an unknown name, a level with no state, or any non-finite number.
	 */
	private static void spawn(LevelAccessor world, String name, double x, double y, double z, double duration,
			double color, double initialLength) {
		if (!(world instanceof ServerLevel level) || !level.getServer().isSameThread() || !valid(name) || !Double.isFinite(x) || !Double.isFinite(y)
				|| !Double.isFinite(z) || !Double.isFinite(duration) || !Double.isFinite(color))
			return;
		State state = LEVELS.get(level);
		// With no state, nothing has been begun or cached for this level, so no name can match.
		if (state == null)
			return;
		SharedShape shape = state.definitions.get(name);
		if (shape == null)
			return;
		long now = level.getGameTime();
		// Expired instances are pruned first so they do not count against the live limit.
		prune(state, now);
		// Calls through the public spawn pass -1 and stay time-scaled.
		boolean controlled = initialLength >= 0;
		if (state.instances.size() >= MAX_LIVE_SHAPES_PER_LEVEL)
			return;
		// At most one controlled instance per name.
		if (controlled && state.instances.stream().anyMatch(instance -> instance.controlled && instance.name.equals(name)))
			return;
		// Clamped to 1..1200, e.g. 0.5 becomes 1 and 5000 becomes 1200.
		int dur = (int) Math.max(1, Math.min(1200, duration));
		Instance instance = new Instance(name, shape, x, y, z, now, dur, controlled);
		// sentScale gets the same value so the tick sync does not resend the spawn length.
		if (initialLength >= 0) {
			instance.manualScale = instance.sentScale = shape.scaleForLength(initialLength);
		}
		instance.sentAt = now;
		state.instances.add(instance);

		// Clients receive manualScale as is, so -1 marks a time-scaled instance.
		String payload = shape.wire();
		// The first 512 characters go in one field and the rest, possibly empty, in the next.
		int split = Math.min(payload.length(), 512);
		// Casting through long keeps the low 32 bits, so 4294967295.0 gives -1, while a direct int
		// cast would give Integer.MAX_VALUE.
		RenderEventSender.sendWithId(level, instance.id, PACKET_KEY, x, y, z, shape.radius() + 64.0, now, dur,
			(int) (long) color, instance.manualScale, payload.substring(0, split), payload.substring(split));
	}

	/** Removes every live instance for this name and tells clients to stop it. */
	public static void stop(LevelAccessor world, String name) {
		if (!(world instanceof ServerLevel level) || !level.getServer().isSameThread() || !valid(name))
			return;
		State state = LEVELS.get(level);
		if (state == null)
			return;
		// An explicit iterator allows removal while looping.
		Iterator<Instance> iterator = state.instances.iterator();
		while (iterator.hasNext()) {
			Instance instance = iterator.next();
			if (!instance.name.equals(name))
				continue;
			// Both controlled and time-scaled instances are removed, and one stop message is sent
			// per instance id.
			iterator.remove();
			// The stop message carries the instance id as text so it can be matched.
			RenderEventSender.send(level, STOP_PACKET_KEY, instance.x, instance.y, instance.z,
				instance.shape.radius() + 64.0, 0, 0, 0, 0, instance.id.toString(), "");
		}
	}

	/**
	 * Sets the scale of every live instance with this name; nothing is sent here.
	 */
	public static void setLength(LevelAccessor world, String name, double length) {
		if (!(world instanceof ServerLevel level) || !level.getServer().isSameThread() || !valid(name) || !Double.isFinite(length))
			return;
		State state = LEVELS.get(level);
		if (state == null)
			return;
		long now = level.getGameTime();
		// Pruning first skips instances that have already expired.
		prune(state, now);
		for (Instance instance : state.instances) {
			// This also switches a time-scaled instance to a fixed length; clients learn of it on
			// the next tick sync.
			if (instance.name.equals(name))
				instance.manualScale = instance.shape.scaleForLength(length);
		}
	}

	@SubscribeEvent
	public static void syncLengths(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level))
			return;
		State state = LEVELS.get(level);
		if (state == null || state.instances.isEmpty())
			return;
		long now = level.getGameTime();
		prune(state, now);
		for (Instance instance : state.instances) {
			// Sends at most once every 2 ticks per instance, and only when the scale changed;
			// spawn sets sentAt, so the first update waits 2 ticks.
			if (instance.manualScale < 0 || instance.manualScale == instance.sentScale || now - instance.sentAt < 2)
				continue;
			// For example, an instance spawned at tick 100 and resized at 101 has its update sent
			// at 102. A further change at 103 waits until 104.
			RenderEventSender.send(level, LENGTH_PACKET_KEY, instance.x, instance.y, instance.z,
				instance.shape.radius() + 64.0, instance.manualScale, now, 0, 0, instance.id.toString(), "");
			// Recording sentScale stops the same scale from being sent again.
			instance.sentScale = instance.manualScale;
			instance.sentAt = now;
		}
	}

	/**
	 * Players newly inside a live instance with this name on this tick.
	 */
	public static List<ServerPlayer> hits(LevelAccessor world, String name) {
		return hits(world, name, ServerPlayer.class, true);
	}

	/**
	 * Any eligible entity newly inside a live instance with this name.
	 */
	public static List<net.minecraft.world.entity.Entity> entityHits(LevelAccessor world, String name) {
		return hits(world, name, net.minecraft.world.entity.Entity.class, false);
	}

	/**
	 * Checks each instance at most once per tick and never returns an entity twice for the same
	 * instance, so callers receive only new hits.
	 */
	private static <T extends net.minecraft.world.entity.Entity> List<T> hits(LevelAccessor world, String name,
			Class<T> type, boolean playersOnly) {
		if (!(world instanceof ServerLevel level) || !level.getServer().isSameThread() || !valid(name))
			return List.of();
		State state = LEVELS.get(level);
		if (state == null)
			return List.of();
		long now = level.getGameTime();
		prune(state, now);
		if (state.instances.isEmpty())
			return List.of();

		List<T> result = new ArrayList<>();
		// Scratch space reused by every shape test in this call.
		double[] breaks = new double[8];
		for (Instance instance : state.instances) {
			// An entity check in this tick blocks both queries, but a player check blocks only
			// player queries.
			if (!instance.name.equals(name)
					|| instance.entitiesCheckedAt == now
					|| (playersOnly && instance.playersCheckedAt == now))
				continue;
			// Marking happens before the test, so a second query in the same tick gets nothing
			// from this instance even if entities moved.
			if (playersOnly) instance.playersCheckedAt = now;
			else instance.entitiesCheckedAt = now;
			// A set length takes priority; otherwise the scale comes from the age (now minus
			// start) and the duration.
			double scale = instance.manualScale >= 0 ? instance.manualScale
				: SharedShape.scale(now - instance.start, instance.duration);
			// A scale of zero or less tests nothing for this instance.
			if (scale <= 0)
				continue;
			// range is the shape radius at this scale. It also sizes the entity search box.
			double range = instance.shape.radius() * scale;
			// Players come from the whole level and are filtered by distance below; other entities
			// come from a cube of side 2 × range around the instance.
			Iterable<? extends net.minecraft.world.entity.Entity> candidates = playersOnly
				? level.players()
				: level.getEntitiesOfClass(net.minecraft.world.entity.Entity.class, new AABB(
					instance.x - range, instance.y - range, instance.z - range,
					instance.x + range, instance.y + range, instance.z + range),
					entity -> eligible(entity) && !instance.hit.contains(entity.getUUID()));
			for (net.minecraft.world.entity.Entity entity : candidates) {
				// Needed for the player list, which is not pre-filtered.
				if (!eligible(entity) || instance.hit.contains(entity.getUUID()))
					continue;
				if (playersOnly) {
					// Cheap rejection against (range + 2) squared before the shape test, e.g.
					// range 10 gives 144.
					if (entity.distanceToSqr(instance.x, instance.y, instance.z) > (range + 2.0) * (range + 2.0))
						continue;
				}
				// The shape test uses the entity's bounding box, not only its position.
				if (instance.shape.hits(entity.getBoundingBox(), instance.x, instance.y, instance.z, scale, breaks)) {
					instance.hit.add(entity.getUUID());
					// For player queries every candidate comes from level.players(), which holds
					// ServerPlayer entries.
					result.add(type.cast(entity));
				}
			}
		}
		return result;
	}

	/**
	 * Dead entities, spectators and creative players are never reported.
	 */
	private static boolean eligible(net.minecraft.world.entity.Entity entity) {
		return entity.isAlive() && !entity.isSpectator()
			&& (!(entity instanceof Player player) || !player.isCreative());
	}

	private static void prune(State state, long tick) {
		// Drops instances that start in the future or are past their duration; start 100 with
		// duration 20 stays through tick 120.
		state.instances.removeIf(instance -> tick < instance.start
			|| tick - instance.start > instance.duration);
	}

	/**
	 * A null name is rejected before the other checks.
	 */
	private static boolean valid(String name) {
		// Names must be non-blank and at most 64 characters.
		return name != null && !name.isBlank() && name.length() <= 64;
	}
}
