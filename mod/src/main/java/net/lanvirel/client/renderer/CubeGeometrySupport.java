/*
 * Bakes GeckoLib cubes and cuboid bones into flat float arrays and redraws them into a vertex
 * consumer. submit hands a callback to the node collector, and that callback walks the bone tree
 * through tree and bone, which pick one cached mesh per bone, cached meshes per cube, or
 * GeckoLib's own render calls. mesh is the only path into the shared cache: it purges collected
 * keys, looks up by identity through the reusable probe, bakes on a miss and evicts least recently
 * used entries to stay within the bounds. Each vertex takes nine floats (position, UV, normal and
 * a flag mask), so array length divided by 9 is the vertex count used for accounting.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector4f;

/** Cube mesh cache for GeckoLib models.
 * Each cube's (or cuboid bone's) geometry is baked once into compact position,
 * UV and normal data, kept in a weakly keyed LRU cache, and replayed on later
 * frames. Geometry that fails to bake falls back to GeckoLib's own rendering. */
public final class CubeGeometrySupport {
	private CubeGeometrySupport() {}

	// Cache bounds: vertices per mesh, total cached vertices, and cached entries.
	private static final int MAX_VERTICES = 256 * 16;
	/**
	 * A single mesh is capped at 4096 vertices, well below this total, so eviction in mesh can
	 * always make room.
	 */
	private static final int MAX_TOTAL_VERTICES = 256 * 896;
	private static final int MAX_CUBES = 8192;
	/**
	 * Zero-length marker cached for cubes that threw while baking, so they are not rebaked every
	 * frame; it adds 0 to totalVertices and mesh reports it as null.
	 */
	private static final float[] FAILED = new float[0];
	/**
	 * Receives CubeKeys once the garbage collector clears their cube, so clean can drop the entry
	 * and its vertex count.
	 */
	private static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<>();
	/**
	 * Access order is on, so every get or put moves the entry to the end and iteration starts at
	 * the least recently used entry.
	 */
	private static final LinkedHashMap<CubeKey, float[]> CACHE = new LinkedHashMap<>(256, 0.75F, true);
	/**
	 * A single reusable lookup key, so a cache hit allocates no CubeKey.
	 */
	private static final Probe PROBE = new Probe();
	/**
	 * Sum of mesh.length / 9 over all cached entries, kept in step by clean, eviction and put.
	 */
	private static int totalVertices;

	private static final class CubeKey extends WeakReference<Object> {
		final int hash;

		CubeKey(Object value) {
			super(value, QUEUE);
			// The identity hash is fixed at creation, so the entry stays in the same bucket after
			// the referent is cleared.
			this.hash = System.identityHashCode(value);
		}

		@Override
		public int hashCode() {
			return this.hash;
		}

		@Override
		public boolean equals(Object other) {
			// Once the referent is cleared get() returns null, so a cleared key equals only
			// itself; clean relies on this to remove it by identity.
			return this == other || other instanceof CubeKey key && this.get() != null && this.get() == key.get();
		}
	}

	private static final class Probe {
		Object value;

		@Override
		public int hashCode() {
			// Matches CubeKey's identity hash for the same cube, so the probe lands in the same
			// bucket.
			return System.identityHashCode(this.value);
		}

		@Override
		public boolean equals(Object other) {
			// HashMap calls the lookup key's equals, so this compares the probed cube with each
			// candidate key's referent by identity.
			return other instanceof CubeKey key && this.value == key.get();
		}
	}

	private static void clean() {
		CubeKey key;
		while ((key = (CubeKey) QUEUE.poll()) != null) {
			float[] mesh = CACHE.remove(key);
			if (mesh != null) totalVertices -= mesh.length / 9;
		}
	}

	private static float[] mesh(Object cube) {
		clean();
		PROBE.value = cube;
		float[] mesh;
		try {
			mesh = CACHE.get(PROBE);
		} finally {
			// Cleared in finally so the static probe keeps no strong reference to the cube.
			PROBE.value = null;
		}
		if (mesh != null) return mesh == FAILED ? null : mesh;
		try {
			Builder builder = new Builder();
			// A fresh stack starts at identity, so baked positions include only the cube's own
			// pivot rotation, leaving bone and entity transforms to the pose given to draw.
			PoseStack pose = new PoseStack();
			if (cube instanceof CuboidGeoBone bone) {
				// A cuboid bone bakes all its cubes into one mesh; anything else is cast to
				// GeoCube, and a failed cast lands in the catch like any other baking error.
				for (GeoCube part : bone.cubes) cube(part, pose, builder);
			} else cube((GeoCube) cube, pose, builder);
			mesh = builder.finish();
		} catch (RuntimeException exception) {
			// Builder's size and finiteness checks throw IllegalArgumentException, which also ends
			// here.
			mesh = FAILED;
		}
		int added = mesh.length / 9;
		// Evicts from the least recently used end: with 229000 vertices cached and a 500-vertex
		// mesh arriving, entries go until the total is at most 228876. The loop never runs on an
		// empty map because added is never above 4096.
		while (CACHE.size() >= MAX_CUBES || totalVertices + added > MAX_TOTAL_VERTICES) {
			Iterator<Map.Entry<CubeKey, float[]>> iterator = CACHE.entrySet().iterator();
			Map.Entry<CubeKey, float[]> first = iterator.next();
			totalVertices -= first.getValue().length / 9;
			iterator.remove();
		}
		CACHE.put(new CubeKey(cube), mesh);
		totalVertices += added;
		return mesh == FAILED ? null : mesh;
	}

	public static boolean render(GeoCube cube, PoseStack pose, VertexConsumer vertices, int light, int overlay, int color) {
		float[] mesh = mesh(cube);
		if (mesh == null) return false;
		draw(mesh, pose.last(), vertices, light, overlay, color);
		return true;
	}

	private static final class Builder {
		/**
		 * Starts at 192 floats and doubles as needed, never growing beyond the per-mesh cap.
		 */
		private float[] data = new float[24 * 8];
		private int size;
		int bones;

		void add(float... values) {
			// Both checks throw before anything is copied, so a rejected call leaves the builder
			// unchanged.
			if (this.size + values.length > MAX_VERTICES * 9) throw new IllegalArgumentException("Cube mesh too large");
			for (float value : values) if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite Cube mesh");
			if (this.size + values.length > this.data.length) this.data = Arrays.copyOf(this.data, Math.min(MAX_VERTICES * 9, Math.max(this.data.length * 2, this.size + values.length)));
			System.arraycopy(values, 0, this.data, this.size, values.length);
			this.size += values.length;
		}

		float[] finish() {
			// Trims to the used length so that length / 9 equals the vertex count.
			return Arrays.copyOf(this.data, this.size);
		}
	}

	private static void rotate(PoseStack pose, float x, float y, float z) {
		// Because each rotation is post-multiplied, vertices end up turned about X first, then Y,
		// then Z; zero angles are skipped.
		if (z != 0.0F) pose.mulPose(Axis.ZP.rotation(z));
		if (y != 0.0F) pose.mulPose(Axis.YP.rotation(y));
		if (x != 0.0F) pose.mulPose(Axis.XP.rotation(x));
	}

	private static void cube(GeoCube cube, PoseStack pose, Builder out) {
		pose.pushPose();
		Vec3 pivot = cube.pivot();
		Vec3 rotation = cube.rotation();
		// Pivots are divided by 16 before use, so a pivot of 8 becomes 0.5; translating there,
		// rotating and translating back turns the cube about its pivot.
		pose.translate(pivot.x / 16.0D, pivot.y / 16.0D, pivot.z / 16.0D);
		rotate(pose, (float) rotation.x, (float) rotation.y, (float) rotation.z);
		pose.translate(-pivot.x / 16.0D, -pivot.y / 16.0D, -pivot.z / 16.0D);
		if (cube.quads() != null) {
			for (GeoQuad quad : cube.quads()) {
				if (quad == null) continue;
				// Computed once per quad, since all of the quad's vertices share it.
				Vector3f normal = pose.last().normal().transform(quad.normalVec());
				for (GeoVertex vertex : quad.vertices()) {
					Vector4f position = pose.last().pose().transform(new Vector4f(vertex.posX(), vertex.posY(), vertex.posZ(), 1.0F));
					// The ninth float is a mask: 1 when the cube's y or z size is zero, 2 when x
					// or z is, 4 when x or y is, so a cube of size (4, 0, 4) stores 5.
					out.add(position.x(), position.y(), position.z(), vertex.texU(), vertex.texV(), normal.x(), normal.y(), normal.z(),
							(cube.size().y() == 0.0D || cube.size().z() == 0.0D ? 1 : 0)
							| (cube.size().x() == 0.0D || cube.size().z() == 0.0D ? 2 : 0)
							| (cube.size().x() == 0.0D || cube.size().y() == 0.0D ? 4 : 0));
				}
			}
		}
		pose.popPose();
	}

	/**
	 * Replays a baked array under the given pose; data must hold a whole number of 9-float
	 * vertices, or the read at i + 8 runs past the end.
	 */
	public static void draw(float[] data, PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
		Vector3f normal = new Vector3f();
		// NaN never compares equal, so the first vertex always computes its normal.
		float nx = Float.NaN;
		float ny = Float.NaN;
		float nz = Float.NaN;
		int lastFlat = -1;
		for (int i = 0; i < data.length; i += 9) {
			int flat = (int) data[i + 8];
			// Consecutive vertices of a quad repeat the same normal and mask, so the normal matrix
			// is applied once per run rather than once per vertex.
			if (lastFlat != flat || nx != data[i + 5] || ny != data[i + 6] || nz != data[i + 7]) {
				lastFlat = flat;
				nx = data[i + 5];
				ny = data[i + 6];
				nz = data[i + 7];
				normal.set(nx, ny, nz);
				pose.normal().transform(normal);
				// Each masked axis has a negative component made positive, so with mask 5 a normal
				// of (-0.6, 0, -0.8) becomes (0.6, 0, 0.8).
				if ((flat & 1) != 0 && normal.x() < 0.0F) normal.set(-normal.x(), normal.y(), normal.z());
				if ((flat & 2) != 0 && normal.y() < 0.0F) normal.set(normal.x(), -normal.y(), normal.z());
				if ((flat & 4) != 0 && normal.z() < 0.0F) normal.set(normal.x(), normal.y(), -normal.z());
			}
			buffer.addVertex(pose, data[i], data[i + 1], data[i + 2])
					.setColor(color)
					.setUv(data[i + 3], data[i + 4])
					.setOverlay(overlay)
					.setLight(light)
					.setNormal(normal.x(), normal.y(), normal.z());
		}
	}

	public static void bone(RenderPassInfo<?> pass, GeoBone bone, PoseStack pose, VertexConsumer vertices, int light, int overlay, int color) {
		if (bone instanceof CuboidGeoBone cuboid) {
			// A hidden bone draws no cubes here; its children are handled separately in tree.
			if (bone.frameSnapshot != null ? bone.frameSnapshot.isHidden() : false) return;
			if (cuboid.cubes.length == 0) return;
			// The whole bone is replayed as one cached mesh only with Iris entity buffers.
			float[] mesh = AnimatedWorldMesh.usesIrisEntityBuffers() ? mesh(cuboid) : null;
			// mesh returns null both without Iris buffers and for a bone that failed to bake, so
			// both cases take the per-cube path.
			if (mesh != null) {
				draw(mesh, pose.last(), vertices, light, overlay, color);
				return;
			}
			for (GeoCube cube : cuboid.cubes) {
				// Each cube gets its own push and pop, so a pose change made by GeckoLib's
				// cube.render cannot reach the next cube.
				pose.pushPose();
				try {
					if (!render(cube, pose, vertices, light, overlay, color))
						cube.render(pose, vertices, light, overlay, color);
				} finally {
					pose.popPose();
				}
			}
			return;
		}
		// Bones other than cuboid ones use GeckoLib's own rendering unchanged.
		bone.render(pass, pose, vertices, light, overlay, color);
	}

	private static void tree(RenderPassInfo<?> pass, GeoBone bone, PoseStack pose, VertexConsumer vertices,
			int light, int overlay, int color) {
		// The pop in finally keeps the stack balanced even if a bone throws, so the parent's
		// matrix is intact for the next sibling.
		pose.pushPose();
		try {
			// Applies this bone's transform on top of the parent's before its cubes and children
			// are drawn.
			RenderUtil.prepMatrixForBoneAndUpdateListeners(pose, bone, pass);
			bone(pass, bone, pose, vertices, light, overlay, color);
			// Children are skipped only when a snapshot hides them; with no snapshot they are
			// drawn.
			if (!(bone.frameSnapshot != null && bone.frameSnapshot.areChildrenHidden())) {
				for (GeoBone child : bone.children()) tree(pass, child, pose, vertices, light, overlay, color);
			}
		} finally {
			pose.popPose();
		}
	}

	public static void submit(RenderPassInfo<?> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
		// Read at submit time, so the callback uses these values whenever the collector invokes
		// it.
		int light = pass.packedLight(), overlay = pass.packedOverlay(), color = pass.renderColor();
		tasks.submitCustomGeometry(pass.poseStack(), type, (saved, vertices) -> {
			PoseStack pose = pass.poseStack();
			pose.pushPose();
			try {
				// The collector passes the pose it saved, and copying it onto the pass's stack
				// makes every bone start from the submitted transform.
				pose.last().set(saved);
				pass.renderPosed(() -> {
					for (GeoBone bone : pass.model().topLevelBones())
						tree(pass, bone, pose, vertices, light, overlay, color);
				});
			} finally {
				pose.popPose();
			}
		});
	}
}
