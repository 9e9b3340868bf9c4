/*
 * Keeps and draws wireframe shapes that the server announces through RenderEventData packets.
 * accept decodes a shape from two text fields, caching definitions, and starts a Burst at a fixed
 * position with a start tick, duration, ARGB color and scale. acceptLength retargets a running
 * burst's scale and acceptStop removes one. draw runs every frame, drops expired bursts, culls
 * distant ones and emits each part as boxes, ring spheres or segments into a private buffer that
 * it flushes itself. All state is static and tied to the current level through scope, which every
 * entry point calls first.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.lanvirel.network.RenderEventData;
import net.lanvirel.shape.SharedShape;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Registered only on the client dist, so the static draw method is subscribed to the render event
 * there and nowhere else.
 */
@EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT)
public final class ClientShapes {

	/**
	 * One running shape at a fixed position. A negative targetScale makes the scale follow the
	 * shape's own curve over duration. Otherwise the scale eases from currentScale toward
	 * targetScale.
	 */
	private static final class Burst {
		final SharedShape shape;
		final double x, y, z;
		/**
		 * Game tick from the packet's n1, the reference for both the curve and expiry.
		 */
		final long start;
		/**
		 * Length in ticks; accept only admits values from 1 to 1200.
		 */
		final int duration;
		final int color;
		/**
		 * currentScale is the snapshot the ease starts from; targetScale enters clamped to -1..1
		 * by accept, and acceptLength only ever writes 0..1.
		 */
		double currentScale, targetScale;
		/**
		 * Game time at which the current ease began.
		 */
		long changedAt;
		/**
		 * Starts at the lowest long, so the first length update stamped at or after start is
		 * always accepted.
		 */
		long lastServerUpdate = Long.MIN_VALUE;

		/**
		 * Both scales start equal and changedAt is the start, so a non-negative initial scale such
		 * as 0.5 stays a constant 0.5 until acceptLength retargets it.
		 */
		Burst(SharedShape shape, double x, double y, double z, long start, int duration, int color, double initialScale) {
			this.shape = shape;
			this.x = x;
			this.y = y;
			this.z = z;
			this.start = start;
			this.duration = duration;
			this.color = color;
			this.targetScale = initialScale;
			this.currentScale = initialScale;
			this.changedAt = start;
		}

		double scale(double time) {
			// Values below zero select the timeline curve. acceptLength only stores 0 to 1, so
			// once retargeted a burst never returns to the curve.
			if (targetScale < 0) return SharedShape.scale(time - start, duration);
			// The ease restarts at changedAt from the snapshot in currentScale, so a retarget
			// continues from the drawn size without a jump.
			double fraction = SharedShape.scale(time - changedAt, 2);
			// Linear blend between snapshot and target. Example: currentScale 0.2, targetScale 1
			// and fraction 0.5 give 0.2 + 0.8 * 0.5 = 0.6.
			return currentScale + (targetScale - currentScale) * fraction;
		}
	}

	/** Bounded LRU of decoded definitions keyed by full payload. */
	private static final Map<String, SharedShape> definitions =
			new LinkedHashMap<>(16, 0.75f, true);
	/**
	 * Keyed by the server's burst id and capped at 32 entries by accept.
	 */
	private static final Map<UUID, Burst> instances = new LinkedHashMap<>();
	/**
	 * Level last seen by scope; it starts empty, so a first call with null changes nothing.
	 */
	private static WeakReference<Object> level = new WeakReference<>(null);
	/** Own vertex store, separate from the shared immediate buffer. */
	private static final ByteBufferBuilder vertices = new ByteBufferBuilder(256);

	/**
	 * Drops all bursts whenever the level object changes, including to or from null, so bursts
	 * never carry across worlds. The weak reference does not keep an old level alive.
	 */
	private static void scope(Object current) {
		// Compares by reference, so any new ClientLevel object, even for the same dimension,
		// clears every burst.
		if (level.get() != current) {
			instances.clear();
			level = new WeakReference<>(current);
		}
	}

	/** Decodes a shape and starts a burst instance for it. */
	public static void accept(RenderEventData packet) {
		ClientLevel world = Minecraft.getInstance().level;
		// Scope runs before the null check, so leaving a world clears bursts even when the packet
		// itself is dropped.
		scope(world);
		if (world == null) return;
		long now = world.getGameTime();
		// Expired bursts are pruned before the cap check, so finished ones do not hold any of the
		// 32 slots.
		instances.values().removeIf(b -> now - b.start > b.duration + 1);
		// A repeated id keeps the first burst and ignores the new one.
		if (instances.containsKey(packet.id()) || instances.size() >= 32) return;
		// The concatenated string is the cache key, so identical payloads reuse one decoded
		// SharedShape across bursts.
		String wire = packet.text1() + packet.text2();
		SharedShape shape = definitions.get(wire);
		if (shape == null) {
			shape = SharedShape.decode(wire);
			// A payload that fails to decode ends the packet and is not cached.
			if (shape == null) return;
			// Access order makes the iterator's first key the least recently used, because get
			// above refreshes order. Evicting it keeps at most 128 decoded definitions.
			if (definitions.size() >= 128) definitions.keySet().remove(definitions.keySet().iterator().next());
			definitions.put(wire, shape);
		}
		// The duration is checked after decoding, so a rejected packet can still leave its
		// definition cached.
		if (packet.n2() < 1 || packet.n2() > 1200) return;
		// The cast drops any fraction of n1, so start is a whole tick.
		long start = (long) packet.n1();
		// Rejects bursts already over, or starting more than 1200 after now. Example: now 5000,
		// start 4000, duration 600 gives 1000 > 600, so it is rejected.
		if (world.getGameTime() - start > packet.n2() || start - world.getGameTime() > 1200) return;
		// n3 becomes the color and n4 is clamped, so 5 becomes 1 and -3 becomes -1; a value such
		// as -0.3 stays negative and selects the timeline curve.
		instances.put(packet.id(), new Burst(shape, packet.x(), packet.y(), packet.z(),
				start, (int) packet.n2(), (int) packet.n3(), Math.max(-1, Math.min(1, packet.n4()))));
	}

	/**
	 * Removes a burst by the id text in text1; an unknown id changes nothing.
	 */
	public static void acceptStop(RenderEventData packet) {
		scope(Minecraft.getInstance().level);
		try {
			// A malformed id is ignored without effect.
			instances.remove(UUID.fromString(packet.text1()));
		} catch (IllegalArgumentException invalid) {
		}
	}

	/** Applies a server scale change, ignoring stale or out-of-order updates. */
	public static void acceptLength(RenderEventData packet) {
		ClientLevel world = Minecraft.getInstance().level;
		scope(world);
		// Targets outside 0 to 1 are rejected.
		if (world == null || packet.n1() < 0 || packet.n1() > 1) return;
		UUID id;
		try {
			id = UUID.fromString(packet.text1());
		} catch (IllegalArgumentException invalid) {
			return;
		}
		Burst burst = instances.get(id);
		long now = world.getGameTime();
		// The server's stamp for this update, truncated to a whole tick and compared against start
		// and the last accepted stamp.
		long update = (long) packet.n2();
		// Drops updates stamped before the burst started, and updates not newer than the last
		// applied one, so equal stamps count as duplicates.
		if (burst == null || update < burst.start || update <= burst.lastServerUpdate) return;
		// Snapshot the eased value before retargeting, or the scale would jump.
		burst.currentScale = burst.scale(now);
		// From here on the burst eases over the next stretch toward the new target. Example: a
		// curve burst drawn at 0.8 that gets target 0.3 eases from 0.8 down to 0.3.
		burst.targetScale = packet.n1();
		burst.changedAt = now;
		burst.lastServerUpdate = update;
	}

	@SubscribeEvent
	public static void draw(RenderLevelStageEvent.AfterParticles event) {
		// The stage event fires once per frame, after the particles.
		ClientLevel world = Minecraft.getInstance().level;
		scope(world);
		// Old-world bursts are already gone via scope, so an empty map means nothing to draw.
		if (world == null || instances.isEmpty()) return;

		// Every vertex below is emitted relative to this camera position.
		Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
		// Adds the partial tick so scale and expiry move smoothly between ticks; game time 100
		// with partial 0.25 gives 100.25.
		double time = world.getGameTime() + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// This own buffer is flushed at the end of the method, apart from the shared
		// buffers.
		MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(vertices);
		// The lines type takes a normal per vertex, which line derives from each segment's
		// direction.
		VertexConsumer lines = buffers.getBuffer(RenderTypes.lines());
		// The same pose transforms every vertex of every burst this frame.
		PoseStack.Pose pose = event.getPoseStack().last();

		Iterator<Burst> iterator = instances.values().iterator();
		while (iterator.hasNext()) {
			Burst b = iterator.next();
			// Fractional age; the expiry rule matches accept's pruning, so start 100 with duration
			// 20 is dropped once time passes 121.
			double age = time - b.start;
			// Removal goes through the iterator, so expired bursts can be dropped mid-loop without
			// a ConcurrentModificationException.
			if (age > b.duration + 1) {
				iterator.remove();
				continue;
			}
			double scale = b.scale(time);
			// A scale at or below zero draws nothing this frame but keeps the burst until it
			// expires.
			if (scale <= 0) continue;
			// Camera-relative centre of the burst.
			double x = b.x - camera.x, y = b.y - camera.y, z = b.z - camera.z;
			// Culls by distance from the camera against scaled radius plus 64. Example: radius 10
			// at scale 0.5 gives a range of 69.
			double range = b.shape.radius() * scale + 64;
			if (x * x + y * y + z * z > range * range) continue;

			for (SharedShape.Part part : b.shape.parts()) {
				// Each part's first point is scaled about the burst centre.
				double px = x + part.x() * scale, py = y + part.y() * scale, pz = z + part.z() * scale;
				if (part.box()) {
					box(lines, pose, b.color, px, py, pz,
							part.a() * scale, part.b() * scale, part.c() * scale);
				} else if (part.x() == part.a() && part.y() == part.b() && part.z() == part.c()) {
					// A part whose second point equals its first is drawn as a sphere of the
					// part's radius.
					sphere(lines, pose, b.color, px, py, pz, part.radius() * scale);
				} else {
					// Otherwise a single segment between the two scaled points.
					line(lines, pose, b.color, px, py, pz,
							x + part.a() * scale, y + part.b() * scale, z + part.c() * scale);
				}
			}
		}
		// Must run after every line is queued; nothing reaches the screen before it.
		buffers.endBatch();
	}

	/**
	 * Example: centre at the origin with a 1, b 2 and c 3 gives X edges from -1 to 1 at y of ±2
	 * and z of ±3, and likewise along the other axes.
	 */
	private static void box(VertexConsumer out, PoseStack.Pose pose, int color,
			double x, double y, double z, double a, double b, double c) {
		// i and j each take -1 and 1, so 4 combinations times 3 axes give the 12 edges. a, b and c
		// are half-extents.
		for (int i = -1; i <= 1; i += 2) {
			for (int j = -1; j <= 1; j += 2) {
				line(out, pose, color, x - a, y + i * b, z + j * c, x + a, y + i * b, z + j * c);
				line(out, pose, color, x + i * a, y - b, z + j * c, x + i * a, y + b, z + j * c);
				line(out, pose, color, x + i * a, y + j * b, z - c, x + i * a, y + j * b, z + c);
			}
		}
	}

	/**
	 * Unit circle sampled at 16 points, computed once when the class loads and shared by every
	 * sphere.
	 */
	private static final double[] CIRCLE_X = circle(true);
	private static final double[] CIRCLE_Y = circle(false);

	private static double[] circle(boolean cosine) {
		double[] values = new double[16];
		for (int i = 0; i < values.length; i++) {
			// Steps of 2π/16, or 22.5 degrees; i = 4 gives π/2, so cosine 0 and sine 1.
			double a = i * (Math.PI * 2 / values.length);
			values[i] = cosine ? Math.cos(a) : Math.sin(a);
		}
		return values;
	}

	/**
	 * Approximates a sphere with three orthogonal 16-sided rings of radius r around the centre.
	 */
	private static void sphere(VertexConsumer out, PoseStack.Pose pose, int color,
			double x, double y, double z, double r) {
		for (int i = 0; i < 16; i++) {
			// Masking with 15 wraps 15 back to 0, closing each ring.
			int j = (i + 1) & 15;
			double a = r * CIRCLE_X[i], b = r * CIRCLE_Y[i];
			double c = r * CIRCLE_X[j], d = r * CIRCLE_Y[j];
			// Three rings in the XY, XZ and YZ planes give 48 segments per sphere.
			line(out, pose, color, x + a, y + b, z, x + c, y + d, z);
			line(out, pose, color, x + a, y, z + b, x + c, y, z + d);
			line(out, pose, color, x, y + a, z + b, x, y + c, z + d);
		}
	}

	/**
	 * Both ends share the unit direction as their normal. Example: (0,0,0) to (3,4,0) has length 5
	 * and normal (0.6, 0.8, 0).
	 */
	private static void line(VertexConsumer out, PoseStack.Pose pose, int color,
			double x1, double y1, double z1, double x2, double y2, double z2) {
		double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
		double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Skips near-zero segments, whose normal would divide by almost nothing.
		if (len < 1.0e-5) return;
		float nx = (float) (dx / len), ny = (float) (dy / len), nz = (float) (dz / len);
		vertex(out, pose, color, x1, y1, z1, nx, ny, nz);
		vertex(out, pose, color, x2, y2, z2, nx, ny, nz);
	}

	/**
	 * Example: color 0x80FF0000 gives red 255, green 0, blue 0 and alpha 128.
	 */
	private static void vertex(VertexConsumer out, PoseStack.Pose pose, int color,
			double x, double y, double z, float nx, float ny, float nz) {
		// Color is ARGB. The unsigned shift takes alpha from the top byte without sign extension.
		out.addVertex(pose, (float) x, (float) y, (float) z)
				.setColor(color >>> 16 & 255, color >>> 8 & 255, color & 255, color >>> 24)
				.setNormal(pose, nx, ny, nz);
	}

	/**
	 * Only static members, so no instances are made.
	 */
	private ClientShapes() {
	}
}
