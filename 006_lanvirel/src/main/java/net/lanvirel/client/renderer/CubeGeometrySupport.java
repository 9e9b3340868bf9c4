/*
 * Builds flat vertex arrays for GeckoLib cubes and bones once, caches them and replays them
 * through the current pose into any VertexConsumer. Each cube's pivot rotation is baked into the
 * cached positions and normals, and the bone and entity transforms are applied at draw time. Cache
 * keys hold their cube or bone weakly and compare by identity; a reference queue removes entries
 * whose source has been collected. Least-recently-used entries are evicted by entry count and by
 * total vertex count. A build that throws is cached as a failure, and callers then fall back to
 * their own drawing.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

public final class CubeGeometrySupport {
	private CubeGeometrySupport() {
	}

	/**
	 * Each vertex takes 9 floats, so one mesh holds at most 36864 floats.
	 */
	private static final int MAX_VERTICES = 4096;
	/**
	 * Sum over all cached meshes, counted in vertices, not floats.
	 */
	private static final int MAX_TOTAL_VERTICES = 229376;
	private static final int MAX_CUBES = 8192;
	/**
	 * Sentinel for failed builds, so they are not retried; it is returned to callers as null and
	 * counts as zero vertices.
	 */
	private static final float[] FAILED = new float[0];
	private static final java.lang.ref.ReferenceQueue<Object> QUEUE = new java.lang.ref.ReferenceQueue<>();
	/**
	 * Access order is on, so iteration starts at the least recently used entry, and eviction
	 * removes that entry first.
	 */
	private static final java.util.LinkedHashMap<CubeKey, float[]> CACHE = new java.util.LinkedHashMap<>(256, 0.75F, true);
	/**
	 * A reusable lookup key that spares a WeakReference per lookup; HashMap calls Probe.equals
	 * against the stored CubeKey.
	 */
	private static final Probe PROBE = new Probe();
	/**
	 * Kept equal to the sum of length / 9 over the cached arrays; every put, eviction and clean
	 * adjusts it.
	 */
	private static int totalVertices;

	/**
	 * The hash is fixed at construction, so a key whose referent has been cleared still hashes to
	 * its bucket and can be removed. A cleared key is equal only to itself.
	 */
	private static final class CubeKey extends java.lang.ref.WeakReference<Object> {
		final int hash;

		CubeKey(Object source) {
			super(source, QUEUE);
			this.hash = System.identityHashCode(source);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			return this == other || other instanceof CubeKey key && get() != null && get() == key.get();
		}
	}

	private static final class Probe {
		Object value;

		@Override
		public int hashCode() {
			return System.identityHashCode(value);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof CubeKey key && value == key.get();
		}
	}

	private static void clean() {
		// Drains the keys of collected sources and subtracts their vertices from the running
		// total.
		for (CubeKey key; (key = (CubeKey) QUEUE.poll()) != null; ) {
			float[] removed = CACHE.remove(key);
			if (removed != null)
				totalVertices -= removed.length / 9;
		}
	}

	private static float[] mesh(Object source) {
		clean();
		float[] mesh;
		PROBE.value = source;
		try {
			mesh = CACHE.get(PROBE);
		} finally {
			// Cleared in finally so the static probe never keeps a source alive.
			PROBE.value = null;
		}
		if (mesh != null)
			return mesh == FAILED ? null : mesh;
		try {
			Builder out = new Builder();
			PoseStack poses = new PoseStack();
			// A bone's cubes are merged into one mesh in the bone's local space; any other source
			// is cast to GeoCube.
			if (source instanceof GeoBone bone) {
				for (GeoCube cube : bone.getCubes())
					cube(cube, poses, out);
			} else {
				cube((GeoCube) source, poses, out);
			}
			mesh = out.finish();
		} catch (RuntimeException ex) {
			mesh = FAILED;
		}
		int count = mesh.length / 9;
		// Least-recently-used entries are evicted until there is room. Example: at 229000 cached
		// vertices, a new 500-vertex mesh evicts entries until the total is at most 228876.
		while (CACHE.size() >= MAX_CUBES || totalVertices + count > MAX_TOTAL_VERTICES) {
			var it = CACHE.entrySet().iterator();
			var entry = it.next();
			totalVertices -= entry.getValue().length / 9;
			it.remove();
		}
		CACHE.put(new CubeKey(source), mesh);
		totalVertices += count;
		return mesh == FAILED ? null : mesh;
	}

	public static boolean render(GeoCube cube, PoseStack pose, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		float[] mesh = mesh(cube);
		// False tells the caller to draw the cube itself.
		if (mesh == null) {
			return false;
		}
		draw(mesh, pose.m_85850_(), vertices, light, overlay, red, green, blue, alpha);
		return true;
	}

	public static boolean renderBone(GeoBone bone, PoseStack pose, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// A hidden or cube-less bone counts as handled, with nothing drawn.
		if (bone.isHidden() || bone.getCubes().isEmpty()) {
			return true;
		}
		float[] geometry = mesh(bone);
		if (geometry == null) {
			return false;
		}
		draw(geometry, pose.m_85850_(), vertices, light, overlay, red, green, blue, alpha);
		return true;
	}

	private static final class Builder {
		float[] data = new float[32 * 6];
		int size;
		int bones;

		void add(float... values) {
			// The limit is checked before the finite test and before any growth.
			if (size + values.length > MAX_VERTICES * 9)
				throw new IllegalArgumentException("Cube mesh too large");
			for (float value : values) {
				if (!Float.isFinite(value))
					throw new IllegalArgumentException("Non-finite Cube mesh");
			}
			if (size + values.length > data.length)
				data = java.util.Arrays.copyOf(data, Math.min(MAX_VERTICES * 9, Math.max(data.length * 2, size + values.length)));
			System.arraycopy(values, 0, data, size, values.length);
			size += values.length;
		}

		float[] finish() {
			return java.util.Arrays.copyOf(data, size);
		}
	}

	/**
	 * Applies z, then y, then x, skipping zero components.
	 */
	private static void rotate(PoseStack pose, float x, float y, float z) {
		if (z != 0)
			pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252961_(z));
		if (y != 0)
			pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252961_(y));
		if (x != 0)
			pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252961_(x));
	}

	private static void cube(GeoCube geoCube, PoseStack pose, Builder out) {
		pose.m_85836_();
		Vec3 pivot = geoCube.pivot();
		Vec3 rotation = geoCube.rotation();
		// The pivot is divided by 16; translating there, rotating and translating back rotates the
		// cube about its pivot.
		pose.m_85837_(pivot.f_82479_ / 16.0, pivot.f_82480_ / 16.0, pivot.f_82481_ / 16.0);
		rotate(pose, (float) rotation.f_82479_, (float) rotation.f_82480_, (float) rotation.f_82481_);
		pose.m_85837_(-pivot.f_82479_ / 16.0, -pivot.f_82480_ / 16.0, -pivot.f_82481_ / 16.0);
		if (geoCube.quads() != null) {
			for (GeoQuad quad : geoCube.quads()) {
				if (quad != null) {
					Vector3f normal = pose.m_85850_().m_252943_().transform(new Vector3f(quad.normal()));
					for (GeoVertex vertex : quad.vertices()) {
						// Each vertex is 9 floats: position xyz, u, v, normal xyz and flags. A
						// cube of size (4, 0, 2) gets flags 1 | 4 = 5.
						Vector4f position = pose.m_85850_().m_252922_().transform(new Vector4f(vertex.position().x(), vertex.position().y(), vertex.position().z(), 1.0F));
						// last value: bit flags for the axes whose normal belongs to a flat (zero-thickness) cube
						out.add(position.x(), position.y(), position.z(), vertex.texU(), vertex.texV(), normal.x(), normal.y(), normal.z(),
								(geoCube.size().m_7098_() == 0 || geoCube.size().m_7094_() == 0 ? 1 : 0) | (geoCube.size().m_7096_() == 0 || geoCube.size().m_7094_() == 0 ? 2 : 0)
										| (geoCube.size().m_7096_() == 0 || geoCube.size().m_7098_() == 0 ? 4 : 0));
					}
				}
			}
		}
		pose.m_85849_();
	}

	public static void draw(float[] mesh, PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha) {
		// Only the exact BufferBuilder class takes the single-call write with a pre-transformed
		// position; subclasses and wrappers use the chained calls.
		boolean packedWrite = buffer.getClass() == BufferBuilder.class;
		Vector4f position = packedWrite ? new Vector4f() : null;
		Vector3f normal = new Vector3f();
		float lastX = Float.NaN;
		float lastY = Float.NaN;
		float lastZ = Float.NaN;
		// The NaN and -1 starting values make the first vertex always compute its normal, because
		// NaN equals nothing.
		int lastFlat = -1;
		for (int i = 0; i < mesh.length; i += 9) {
			int flat = (int) mesh[i + 8];
			// The transformed normal is reused while consecutive vertices share the same stored
			// normal and flags.
			if (lastFlat != flat || lastX != mesh[i + 5] || lastY != mesh[i + 6] || lastZ != mesh[i + 7]) {
				lastFlat = flat;
				lastX = mesh[i + 5];
				lastY = mesh[i + 6];
				lastZ = mesh[i + 7];
				normal.set(lastX, lastY, lastZ);
				pose.m_252943_().transform(normal);
				// For a flat cube the flagged axes are forced non-negative after the transform; a
				// flagged x of -0.5 becomes 0.5.
				if ((flat & 1) != 0 && normal.x() < 0)
					normal.set(-normal.x(), normal.y(), normal.z());
				if ((flat & 2) != 0 && normal.y() < 0)
					normal.set(normal.x(), -normal.y(), normal.z());
				if ((flat & 4) != 0 && normal.z() < 0)
					normal.set(normal.x(), normal.y(), -normal.z());
			}
			if (packedWrite) {
				position.set(mesh[i], mesh[i + 1], mesh[i + 2], 1.0F);
				pose.m_252922_().transform(position);
				buffer.m_5954_(position.x(), position.y(), position.z(), red, green, blue, alpha, mesh[i + 3], mesh[i + 4], overlay, light, normal.x(), normal.y(), normal.z());
				continue;
			}
			buffer.m_252986_(pose.m_252922_(), mesh[i], mesh[i + 1], mesh[i + 2]).m_85950_(red, green, blue, alpha).m_7421_(mesh[i + 3], mesh[i + 4]).m_86008_(overlay).m_85969_(light)
					.m_5601_(normal.x(), normal.y(), normal.z()).m_5752_();
		}
	}
}
