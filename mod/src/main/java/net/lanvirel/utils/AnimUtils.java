/*
 * Fits vanilla arm ModelParts onto GeckoLib bones. For each bone it caches the first cube whose
 * vertex bounds have real extent, and for each part it caches the part's cube bounds;
 * alignArmToCube then builds a pose transform that maps one box onto the other. Separately, it
 * captures a part's compiled quads once into a flat float array, builds U or UV mirrored copies on
 * demand, and replays them into a custom-geometry submission using the given skin. All caches hold
 * keys that can be collected, and each cache is cleared entirely once it reaches a fixed size.
 */
package net.lanvirel.utils;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class AnimUtils {
	/**
	 * Moves the part to the bone pivot and zeroes its rotation; the bone's own rotation is not
	 * copied onto the part.
	 */
	public static void setupModelFromBone(ModelPart model, GeoBone bone) {
		model.setPos(bone.pivotX(), bone.pivotY(), bone.pivotZ());
		model.xRot = 0.0f;
		model.yRot = 0.0f;
		model.zRot = 0.0f;
	}

	/**
	 * Cleared bone keys are queued here, and armBox drains the queue before each lookup so their
	 * ARM_BOXES entries get removed.
	 */
	private static final ReferenceQueue<GeoBone> ARM_QUEUE = new ReferenceQueue<>();
	private static final Map<ArmKey, ArmBox> ARM_BOXES = new HashMap<>();
	/**
	 * One reusable lookup key, so a cache hit allocates no WeakReference.
	 */
	private static final ArmProbe ARM_PROBE = new ArmProbe();

	private static final class ArmKey extends WeakReference<GeoBone> {
		final int hash;

		ArmKey(GeoBone bone) {
			super(bone, ARM_QUEUE);
			// The hash is fixed at construction, so the entry can still be found and removed after
			// its referent is cleared.
			hash = System.identityHashCode(bone);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			// A cleared key equals only itself, which is what lets remove(expired) find it by
			// reference.
			return this == other || other instanceof ArmKey key && get() != null && get() == key.get();
		}
	}

	private static final class ArmProbe {
		GeoBone bone;

		@Override
		public int hashCode() {
			return System.identityHashCode(bone);
		}

		@Override
		public boolean equals(Object other) {
			// HashMap calls the argument's equals, so the probe matches any key holding the same
			// bone by identity.
			return other instanceof ArmKey key && bone == key.get();
		}
	}

	/**
	 * Bounds are in blocks (model pixels divided by 16); an empty array marks a part with no
	 * usable cube.
	 */
	private static final Map<ModelPart, float[]> ARM_PARTS = new WeakHashMap<>();

	private record ArmBox(GeoCube cube, float[] bounds) {
	}

	private static float[] armPart(ModelPart part) {
		float[] found = ARM_PARTS.get(part);
		if (found != null)
			return found;
		try {
			ModelPart.Cube cube = part.getRandomCube(RandomSource.create(0L));
			found = new float[] {cube.minX / 16.0f, cube.minY / 16.0f, cube.minZ / 16.0f,
					cube.maxX / 16.0f, cube.maxY / 16.0f, cube.maxZ / 16.0f};
		} catch (RuntimeException ignored) {
			found = new float[0];
		}
		if (ARM_PARTS.size() >= 32)
			ARM_PARTS.clear();
		ARM_PARTS.put(part, found);
		return found;
	}

	private static ArmBox armBox(GeoBone bone) {
		for (ArmKey expired; (expired = (ArmKey) ARM_QUEUE.poll()) != null;) {
			ARM_BOXES.remove(expired);
		}
		ARM_PROBE.bone = bone;
		ArmBox cached;
		try {
			cached = ARM_BOXES.get(ARM_PROBE);
		} finally {
			// Reset in finally so the probe never keeps the bone strongly reachable after the
			// lookup.
			ARM_PROBE.bone = null;
		}
		if (cached != null)
			return cached;
		// An empty box is cached for bones without a valid cube, so a miss is not rescanned every
		// frame.
		ArmBox found = new ArmBox(null, null);
		for (GeoCube cube : bone instanceof CuboidGeoBone cuboid ? cuboid.cubes : new GeoCube[0]) {
			// The bounds start inverted so the first vertex sets both the minimum and the maximum.
			float[] bounds = {
					Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
					Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY
			};
			if (cube.quads() != null)
				for (GeoQuad q : cube.quads())
					if (q != null)
						for (GeoVertex v : q.vertices()) {
							float[] xyz = {v.posX(), v.posY(), v.posZ()};
							for (int i = 0; i < 3; i++) {
								bounds[i] = Math.min(bounds[i], xyz[i]);
								bounds[i + 3] = Math.max(bounds[i + 3], xyz[i]);
							}
						}
			// The first cube with nonzero extent on all three axes wins, and any later cubes are
			// ignored.
			if (validArmBounds(bounds)) {
				found = new ArmBox(cube, bounds);
				break;
			}
		}
		if (ARM_BOXES.size() >= 256)
			ARM_BOXES.clear();
		ARM_BOXES.put(new ArmKey(bone), found);
		return found;
	}

	private static boolean validArmBounds(float[] b) {
		if (b == null || b.length != 6)
			return false;
		for (int i = 0; i < 3; i++) {
			// NaN or infinite values fail the check, as does any axis thinner than 1e-7, such as a
			// flat plane.
			if (!Float.isFinite(b[i]) || !Float.isFinite(b[i + 3])
					|| b[i + 3] - b[i] < 1.0e-7F)
				return false;
		}
		return true;
	}

	public static boolean alignArmToCube(PoseStack pose, GeoBone bone, ModelPart arm) {
		ArmBox box = armBox(bone);
		float[] nativeBounds = armPart(arm);
		if (box.cube() == null || !validArmBounds(nativeBounds))
			return false;
		GeoCube cube = box.cube();
		float[] target = box.bounds();
		// The negative X and Y scales flip the part so that its minimum lands on the target
		// maximum. For example, a target X range of 0.1 to 0.35 and a native range of -0.1875 to
		// 0.0625 give sx = -1 and tx = 0.1625, which maps -0.1875 to 0.35 and 0.0625 to 0.1.
		float sx = -(target[3] - target[0]) / (nativeBounds[3] - nativeBounds[0]);
		float sy = -(target[4] - target[1]) / (nativeBounds[4] - nativeBounds[1]);
		float sz = (target[5] - target[2]) / (nativeBounds[5] - nativeBounds[2]);
		float tx = target[3] - sx * nativeBounds[0];
		float ty = target[4] - sy * nativeBounds[1];
		float tz = target[2] - sz * nativeBounds[2];
		float[] pivot = {bone.pivotX(), bone.pivotY(), bone.pivotZ()};
		Vec3 p = cube.pivot();
		Vec3 rot = cube.rotation();
		// Rotates about the cube pivot, converted from pixels to blocks; Axis.rotation reads the
		// angles as radians.
		pose.translate(p.x() / 16.0, p.y() / 16.0, p.z() / 16.0);
		armRotate(pose, (float) rot.x(), (float) rot.y(), (float) rot.z());
		pose.translate(-p.x() / 16.0, -p.y() / 16.0, -p.z() / 16.0);
		// Subtracting the scaled bone pivot cancels a later translateAndRotate of the part,
		// provided the part's position equals the bone pivot as setupModelFromBone sets it.
		pose.translate(tx - sx * pivot[0] / 16.0f, ty - sy * pivot[1] / 16.0f,
				tz - sz * pivot[2] / 16.0f);
		pose.scale(sx, sy, sz);
		return true;
	}

	private static void armRotate(PoseStack pose, float x, float y, float z) {
		// Z, then Y, then X are multiplied onto the pose, so points turn about X first; zero
		// angles are skipped.
		if (z != 0.0f)
			pose.mulPose(Axis.ZP.rotation(z));
		if (y != 0.0f)
			pose.mulPose(Axis.YP.rotation(y));
		if (x != 0.0f)
			pose.mulPose(Axis.XP.rotation(x));
	}

	private static final Map<ModelPart, float[][]> ARM_SKINS = new WeakHashMap<>();
	/**
	 * A sentinel compared by identity, marking a part whose capture failed.
	 */
	private static final float[] ARM_SKIN_FAILED = new float[0];

	private static final class ArmSkinCapture implements VertexConsumer {
		/**
		 * Eight floats per vertex: position, UV and normal. Color, overlay and light are dropped.
		 * Past 256 vertices this throws, and armSkin records a failure. A vertex is stored when the
		 * next one starts and by finish().
		 */
		final float[] data = new float[256 * 8];
		final float[] vertex = new float[8];
		boolean pending;
		int used;

		/**
		 * Throws once 256 vertices are stored, and armSkin turns that throw into a cached failure.
		 */
		void append() {
			if (used + 8 > data.length)
				throw new IllegalArgumentException("Arm mesh limit");
			System.arraycopy(vertex, 0, data, used, 8);
			used += 8;
		}

		void finish() {
			if (pending)
				append();
			pending = false;
		}

		@Override public VertexConsumer addVertex(float x, float y, float z) {
			// Flushes the previous vertex before its slots are overwritten.
			finish();
			vertex[0] = x; vertex[1] = y; vertex[2] = z;
			pending = true;
			return this;
		}
		@Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
		public VertexConsumer setColor(int argb) { return this; }
		@Override public VertexConsumer setUv(float u, float v) {
			vertex[3] = u; vertex[4] = v;
			return this;
		}
		@Override public VertexConsumer setUv1(int u, int v) { return this; }
		@Override public VertexConsumer setUv2(int u, int v) { return this; }
		@Override public VertexConsumer setNormal(float x, float y, float z) {
			vertex[5] = x; vertex[6] = y; vertex[7] = z;
			return this;
		}
		public VertexConsumer setLineWidth(float width) { return this; }
	}

	/**
	 * Slot 0 holds the unmirrored capture. Mode 1 mirrors U within each quad, and mode 2 mirrors
	 * both U and V; any other mode returns null.
	 */
	private static float[] armSkin(ModelPart model, int mode) {
		if (mode < 1 || mode > 2)
			return null;
		float[][] variants = ARM_SKINS.get(model);
		if (variants == null) {
			variants = new float[3][];
			try {
				ArmSkinCapture capture = new ArmSkinCapture();
				PoseStack identity = new PoseStack();
				model.visit(identity, (pose, path, index, cube) -> {
					// Only the root part's own cubes are accepted, so a part with children is
					// recorded as a failure.
					if (!path.isEmpty())
						throw new IllegalArgumentException("Custom arm children");
					// Uses a fresh identity pose so the positions stay in the part's local pixel
					// space.
					cube.compile(new PoseStack().last(), capture, 0, 0, -1);
				});
				capture.finish();
				// 32 floats is 4 vertices of 8 floats, one quad; a partial quad is rejected
				// because mirroring works per quad.
				if (capture.used == 0 || capture.used % 32 != 0)
					throw new IllegalArgumentException("Unsupported arm quads");
				variants[0] = Arrays.copyOf(capture.data, capture.used);
			} catch (RuntimeException ignored) {
				variants[0] = ARM_SKIN_FAILED;
			}
			if (ARM_SKINS.size() >= 64)
				ARM_SKINS.clear();
			ARM_SKINS.put(model, variants);
		}
		if (variants[0] == ARM_SKIN_FAILED)
			return null;
		if (variants[mode] == null) {
			float[] a = variants[0].clone();
			// Reflects each quad's UVs within its own rectangle. For example, U values of 0.25 and
			// 0.5 sum to 0.75, so 0.25 becomes 0.5 and 0.5 becomes 0.25.
			for (int face = 0; face < a.length; face += 32) {
				float minU = Float.POSITIVE_INFINITY;
				float maxU = Float.NEGATIVE_INFINITY;
				float minV = Float.POSITIVE_INFINITY;
				float maxV = Float.NEGATIVE_INFINITY;
				for (int i = face; i < face + 32; i += 8) {
					minU = Math.min(minU, a[i + 3]);
					maxU = Math.max(maxU, a[i + 3]);
					minV = Math.min(minV, a[i + 4]);
					maxV = Math.max(maxV, a[i + 4]);
				}
				for (int i = face; i < face + 32; i += 8) {
					a[i + 3] = minU + maxU - a[i + 3];
					if (mode == 2)
						a[i + 4] = minV + maxV - a[i + 4];
				}
			}
			variants[mode] = a;
		}
		return variants[mode];
	}

	private static void drawArmSkin(float[] a, PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
		Vector3f n = new Vector3f();
		for (int i = 0; i < a.length; i += 8) {
			n.set(a[i + 5], a[i + 6], a[i + 7]);
			// The normal goes through the pose's normal matrix, while addVertex transforms the
			// position with the pose.
			pose.normal().transform(n);
			buffer.addVertex(pose, a[i], a[i + 1], a[i + 2])
					.setColor(color)
					.setUv(a[i + 3], a[i + 4])
					.setOverlay(overlay)
					.setLight(light)
					.setNormal(n.x(), n.y(), n.z());
		}
	}

	/**
	 * Submits the part placed on the bone with the given skin. Parts whose skin cannot be captured
	 * are submitted as plain model geometry.
	 */
	public static void submitTexturedArmPart(ModelPart model, GeoBone bone, PoseStack pose, SubmitNodeCollector tasks, Identifier skin, int light, int mode) {
		RenderType type = RenderTypes.entityTranslucent(skin);
		float[] mesh = armSkin(model, mode);
		// Must run before translateAndRotate or render, because both read the part position it
		// sets.
		setupModelFromBone(model, bone);
		if (mesh == null) {
			// Rebuilds a stack from the saved pose because model.render pushes its own transforms
			// onto a PoseStack.
			tasks.submitCustomGeometry(pose, type, (saved, buffer) -> {
				PoseStack stack = new PoseStack();
				stack.last().pose().set(saved.pose());
				stack.last().normal().set(saved.normal());
				model.render(stack, buffer, light, OverlayTexture.NO_OVERLAY);
			});
			return;
		}
		if (!model.visible || model.skipDraw)
			return;
		pose.pushPose();
		try {
			model.translateAndRotate(pose);
			// The cached mesh array is shared with the cache and only read while drawing.
			tasks.submitCustomGeometry(pose, type, (saved, buffer) -> drawArmSkin(mesh, saved, buffer, light, OverlayTexture.NO_OVERLAY, -1));
		} finally {
			// Popped in finally so the stack stays balanced if submitting throws.
			pose.popPose();
		}
	}
}
