/*
 * Turns a GeckoLib cuboid model into a flat vertex array for GUI drawing and caches it. mesh walks
 * the bone tree with a PoseStack, baking bone and cube rotations into positions, and stores nine
 * floats per vertex: position, UV, normal and flat-axis flags. Each entry is keyed by the model
 * and a semicolon-separated list of hidden bone names. The cache holds models weakly and is capped
 * by model count, total vertices and variants per model, and a reference queue drops entries once
 * their model is collected. BoundsCache uses the same walk or a finished mesh to produce eight
 * corner points for the GUI box, and draw or drawGlint replay the array into a vertex consumer.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.constant.dataticket.DataTicket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;

/**
 * Captures full 3D GUI meshes from Gecko models.
 */
public final class StaticItemGuiSupport {
	private StaticItemGuiSupport() {
	}

	/**
	 * One mesh holds at most 32768 vertices; the cache holds at most 229376 (seven full meshes)
	 * across at most 64 models.
	 */
	private static final int MAX_VERTICES = 32768;
	private static final int MAX_TOTAL_VERTICES = 229376, MAX_MODELS = 64;
	private static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<>();
	/**
	 * Insertion-ordered, and get does not reorder it, so eviction removes the model that was
	 * cached first.
	 */
	private static final LinkedHashMap<Key, Map<String, float[]>> CACHE = new LinkedHashMap<>();
	/**
	 * Sum of vertex counts (array length / 9) over every mesh in CACHE; each removal path
	 * subtracts what it drops.
	 */
	private static int totalVertices;

	/**
	 * Weak key compared by referent identity; the hash is taken up front so it stays stable after
	 * the referent is collected.
	 */
	private static final class Key extends WeakReference<Object> {
		final int hash;

		Key(Object value, boolean track) {
			// Only stored keys register with the queue; lookup keys are discarded and must not be
			// enqueued.
			super(value, track ? QUEUE : null);
			hash = System.identityHashCode(value);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			// Once its referent is cleared a key equals only itself, which is why clean can still
			// remove the entry using the enqueued instance.
			return this == other || other instanceof Key key
					&& get() != null && get() == key.get();
		}
	}

	public interface BoundsState {
		void geckoUseGuiExtents();
	}

	/**
	 * Drops cache entries whose model has been collected and takes their vertices off the running
	 * total.
	 */
	private static void clean() {
		Key key;
		while ((key = (Key) QUEUE.poll()) != null) {
			Map<String, float[]> removed = CACHE.remove(key);
			if (removed != null)
				for (float[] mesh : removed.values())
					if (mesh != null)
						totalVertices -= mesh.length / 9;
		}
	}

	/**
	 * Returns the cached mesh for this model and hidden set, building it on a miss. A failed build
	 * (non-cuboid bone, too many bones or vertices, non-finite values) is cached as null so it is
	 * not retried.
	 */
	public static float[] mesh(BakedGeoModel model, String hiddenBones) {
		clean();
		Key lookup = new Key(model, false);
		Map<String, float[]> byHidden = CACHE.get(lookup);
		if (byHidden != null && byHidden.containsKey(hiddenBones))
			return byHidden.get(hiddenBones);
		float[] mesh;
		try {
			Builder out = new Builder();
			PoseStack pose = new PoseStack();
			// The -1 limit keeps empty pieces, so "a;;b" hides "a", "" and "b".
			Set<String> hidden = new HashSet<>(Arrays
					.asList(hiddenBones.split(";", -1)));
			for (GeoBone bone : model.topLevelBones())
				bone(bone, pose, out, hidden, 0);
			mesh = out.finish();
		} catch (RuntimeException ex) {
			mesh = null;
		}
		int vertices = mesh == null ? 0 : mesh.length / 9;
		// For a new model, the oldest models are evicted until fewer than 64 remain and the new
		// mesh fits the vertex budget. A known model that already holds four variants has all of
		// them dropped before a fifth is added.
		if (byHidden == null) {
			while (CACHE.size() >= MAX_MODELS
					|| totalVertices + vertices > MAX_TOTAL_VERTICES)
				evict();
			byHidden = new HashMap<>();
			CACHE.put(new Key(model, true), byHidden);
		} else if (byHidden.size() >= 4) {
			for (float[] existing : byHidden.values())
				if (existing != null)
					totalVertices -= existing.length / 9;
			byHidden.clear();
		}
		// If the mesh still does not fit, as can happen for a known model whose variants were
		// kept, the whole cache is cleared and this model starts over alone.
		if (totalVertices + vertices > MAX_TOTAL_VERTICES) {
			CACHE.clear();
			totalVertices = 0;
			byHidden = new HashMap<>();
			CACHE.put(new Key(model, true), byHidden);
		}
		byHidden.put(hiddenBones, mesh);
		totalVertices += vertices;
		return mesh;
	}

	/**
	 * Removes the oldest entry and its vertices; on an empty cache it does nothing.
	 */
	private static void evict() {
		Iterator<Map.Entry<Key, Map<String, float[]>>> it = CACHE
				.entrySet().iterator();
		if (!it.hasNext())
			return;
		Map.Entry<Key, Map<String, float[]>> entry = it.next();
		for (float[] mesh : entry.getValue().values())
			if (mesh != null)
				totalVertices -= mesh.length / 9;
		it.remove();
	}

	public static final DataTicket<GuiExtents> GUI_EXTENTS = DataTicket
			.create("lanvirel_item_gui_extents", GuiExtents.class);

	public record GuiExtents(Vector3fc[] points)
			implements
				Supplier<Vector3fc[]> {
		public Vector3fc[] get() {
			return points;
		}
	}

	/**
	 * One-entry memo of the last model (compared by identity), width and height; changing any of
	 * them recomputes. A failed computation leaves extents null, so repeating that call returns
	 * null without retrying.
	 */
	public static final class BoundsCache {
		private WeakReference<BakedGeoModel> model = new WeakReference<>(null);
		private GuiExtents extents;
		private float width, height;

		public GuiExtents get(BakedGeoModel baked, String hidden, float width,
				float height, float[] mesh) {
			if (model.get() == baked && this.width == width
					&& this.height == height)
				return extents;
			model = new WeakReference<>(baked);
			this.width = width;
			this.height = height;
			extents = null;
			Bounds out = new Bounds();
			// With a mesh, only its positions feed the box; otherwise the bones are walked
			// directly, and any failure in that walk yields null.
			if (mesh != null)
				for (int i = 0; i < mesh.length; i += 9)
					out.add(mesh[i], mesh[i + 1], mesh[i + 2], 0, 0, 0, 0, 0,
							0);
			else {
				PoseStack pose = new PoseStack();
				Set<String> hiddenSet = new HashSet<>(Arrays
						.asList(hidden.split(";", -1)));
				try {
					for (GeoBone bone : baked.topLevelBones())
						bone(bone, pose, out, hiddenSet, 0);
				} catch (RuntimeException ignored) {
					return null;
				}
			}
			if (out.vertices == 0)
				return null;
			// Bit 0 of i picks min or max X, bit 1 Y and bit 2 Z, so i = 5 gives (maxX, minY,
			// maxZ). Each coordinate is shifted by 0.5 (0.51 for Y) and scaled by width or height:
			// minX -0.5 with width 16 gives X 0.
			Vector3fc[] values = new Vector3fc[8];
			for (int i = 0; i < values.length; i++)
				values[i] = new Vector3f(
						(0.5f + ((i & 1) == 0 ? out.minX : out.maxX)) * width,
						(0.51f + ((i & 2) == 0 ? out.minY : out.maxY))
								* height,
						(0.5f + ((i & 4) == 0 ? out.minZ : out.maxZ))
								* width);
			extents = new GuiExtents(values);
			return extents;
		}
	}

	private static abstract class GeometrySink {
		int bones;

		abstract void add(float x, float y, float z, float u, float v,
				float nx, float ny, float nz, float flags);
	}

	private static final class Bounds extends GeometrySink {
		int vertices;
		/**
		 * Bounds start inverted so the first vertex sets every one of them.
		 */
		float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
		float maxX = -minX, maxY = -minX, maxZ = -minX;

		void add(float x, float y, float z, float u, float v, float nx,
				float ny, float nz, float flags) {
			// The count is checked before the values, so the 32769th vertex throws even when it is
			// finite.
			if (++vertices > MAX_VERTICES || !Float.isFinite(x)
					|| !Float.isFinite(y) || !Float.isFinite(z))
				throw new IllegalArgumentException(
						"Invalid GUI model bounds");
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			minZ = Math.min(minZ, z);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
			maxZ = Math.max(maxZ, z);
		}
	}

	private static final class Builder extends GeometrySink {
		float[] data = new float[192];
		int size;

		void add(float x, float y, float z, float u, float v, float nx,
				float ny, float nz, float flags) {
			float[] values = {x, y, z, u, v, nx, ny, nz, flags};
			// The limit is checked before growing, so capacity never exceeds 32768 × 9 = 294912
			// floats.
			if (size + values.length > MAX_VERTICES * 9)
				throw new IllegalArgumentException("GUI mesh too large");
			for (float value : values)
				if (!Float.isFinite(value))
					throw new IllegalArgumentException(
							"Non-finite GUI mesh");
			// Doubles the capacity, or grows it just enough to fit this vertex if that is larger,
			// capped at the limit.
			if (size + values.length > data.length)
				data = Arrays.copyOf(data, Math.min(MAX_VERTICES * 9,
						Math.max(data.length * 2, size + values.length)));
			System.arraycopy(values, 0, data, size, values.length);
			size += values.length;
		}

		float[] finish() {
			// Trims spare capacity so that length / 9 is the vertex count.
			return Arrays.copyOf(data, size);
		}
	}

	/**
	 * Zero angles are skipped. Rotations are post-multiplied in Z, Y, X order, so a vertex is
	 * turned about X first.
	 */
	private static void rotate(PoseStack pose, float x, float y, float z) {
		if (z != 0)
			pose.mulPose(Axis.ZP.rotation(z));
		if (y != 0)
			pose.mulPose(Axis.YP.rotation(y));
		if (x != 0)
			pose.mulPose(Axis.XP.rotation(x));
	}

	/**
	 * A hidden bone skips its whole subtree. Nesting deeper than 128, or more than 1024 bones in
	 * one walk, throws; the bone counter lives on the sink, so it spans all top-level bones.
	 */
	private static void bone(GeoBone bone, PoseStack pose, GeometrySink out,
			Set<String> hidden, int depth) {
		if (hidden.contains(bone.name()))
			return;
		if (depth > 128 || ++out.bones > 1024)
			throw new IllegalArgumentException("GUI bone limit");
		pose.pushPose();
		// Divides pixels by 16 to get blocks, so the base rotation turns about the bone's pivot.
		pose.translate(bone.pivotX() / 16, bone.pivotY() / 16,
				bone.pivotZ() / 16);
		rotate(pose, bone.baseRotX(), bone.baseRotY(), bone.baseRotZ());
		pose.translate(-bone.pivotX() / 16, -bone.pivotY() / 16,
				-bone.pivotZ() / 16);
		if (!hidden.contains(bone.name())) {
			// Only cuboid bones are supported; any other kind throws, which mesh and BoundsCache
			// turn into null.
			if (!((Object) bone instanceof CuboidGeoBone cuboid))
				throw new IllegalArgumentException(
						"Non-cuboid GUI model");
			for (GeoCube cube : cuboid.cubes)
				cube(cube, pose, out);
		}
		// Children are walked inside this bone's push, so they inherit its transform, and popPose
		// restores the pose for the next sibling.
		for (GeoBone child : bone.children())
			bone(child, pose, out, hidden, depth + 1);
		pose.popPose();
	}

	/**
	 * Applies the cube's own pivot rotation on top of the bone pose and emits each quad's vertices
	 * with transformed positions and normals.
	 */
	private static void cube(GeoCube cube, PoseStack pose, GeometrySink out) {
		pose.pushPose();
		Vec3 pivot = cube.pivot();
		Vec3 rotation = cube.rotation();
		pose.translate(pivot.x / 16, pivot.y / 16, pivot.z / 16);
		rotate(pose, (float) rotation.x, (float) rotation.y,
				(float) rotation.z);
		pose.translate(-pivot.x / 16, -pivot.y / 16, -pivot.z / 16);
		if (cube.quads() != null)
			for (GeoQuad quad : cube.quads())
				if (quad != null) {
					// The normal is transformed once per quad by the normal matrix and shared by
					// all four of its vertices.
					Vector3f normal = pose.last().normal()
							.transform(quad.normalVec());
					for (GeoVertex v : quad.vertices()) {
						// A cube of size (4, 0, 4) gets flags 1 | 4 = 5, because zero height sets
						// both the X and Z bits.
						Vector4f p = pose.last().pose()
								.transform(new Vector4f(v.posX(),
										v.posY(),
										v.posZ(), 1));
						// flags mark flat axes so draw() can flip normals that point inward
						out.add(p.x(), p.y(), p.z(), v.texU(),
								v.texV(), normal.x(), normal.y(),
								normal.z(),
								((cube.size().y() == 0
										|| cube.size().z() == 0) ? 1 : 0)
										| ((cube.size().x() == 0
												|| cube.size().z() == 0)
														? 2
														: 0)
										| ((cube.size().x() == 0
												|| cube.size().y() == 0)
														? 4
														: 0));
					}
				}
		pose.popPose();
	}

	/**
	 * Writes only position and UV for each vertex.
	 */
	public static void drawGlint(float[] mesh, PoseStack.Pose pose,
			VertexConsumer consumer) {
		for (int i = 0; i < mesh.length; i += 9)
			consumer.addVertex(pose, mesh[i], mesh[i + 1], mesh[i + 2])
					.setUv(mesh[i + 3], mesh[i + 4]);
	}

	/**
	 * Writes full vertices with the given colour, light and overlay. Each normal goes through the
	 * pose's normal matrix, and then on each flagged axis a negative component is made positive:
	 * with flags 5, (-1, 0, 0) becomes (1, 0, 0).
	 */
	public static void draw(float[] mesh, PoseStack.Pose pose,
			VertexConsumer consumer, int light, int overlay, int color) {
		Vector3f normal = new Vector3f();
		for (int i = 0; i < mesh.length; i += 9) {
			normal.set(mesh[i + 5], mesh[i + 6], mesh[i + 7]);
			pose.normal().transform(normal);
			int flat = (int) mesh[i + 8];
			if ((flat & 1) != 0 && normal.x() < 0)
				normal.set(-normal.x(), normal.y(), normal.z());
			if ((flat & 2) != 0 && normal.y() < 0)
				normal.set(normal.x(), -normal.y(), normal.z());
			if ((flat & 4) != 0 && normal.z() < 0)
				normal.set(normal.x(), normal.y(), -normal.z());
			consumer.addVertex(pose, mesh[i], mesh[i + 1], mesh[i + 2])
					.setColor(color).setUv(mesh[i + 3], mesh[i + 4])
					.setOverlay(overlay).setLight(light).setNormal(normal.x(),
							normal.y(), normal.z());
		}
	}
}
