/*
 * Bakes a GeckoLib-rendered entity into per-render-type vertex arrays on first use and replays
 * those arrays on later frames. draw checks the level, derives an Appearance, and looks up a
 * least-recently-used cache keyed by entity, renderer, light and appearance. On a miss, bake runs
 * the real renderer into a CaptureCollector, whose Capture consumers buffer one vertex at a time
 * into growing arrays. Each cached Pass is then submitted as custom geometry, and replay
 * transforms it by the current pose. The cache and level reference are static, shared by every
 * call and cleared when the level changes.
 */
package net.lanvirel.client.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

/**
 * Renders a GeckoLib entity once into static geometry and replays it through the submit
 * collector, so an unchanged entity is not posed again every frame.
 */
public final class StaticWorldMesh {
	/**
	 * MAX_MESHES caps cache entries, MAX_PASSES caps distinct render types in one bake, and
	 * MAX_VERTICES caps vertices across all passes of one bake; going past either bake limit
	 * throws, and bake turns that into an empty list.
	 */
	private static final int MAX_MESHES = 16, MAX_PASSES = 8, MAX_VERTICES = 32768;
	/**
	 * Per vertex: position, UV and normal as floats; colour, overlay and light as ints.
	 */
	private static final int STRIDE = 8, PACKED = 3;

	private StaticWorldMesh() {
	}

	private record Appearance(Identifier model, Identifier texture, int color, boolean invisible) {
	}

	/**
	 * Light and appearance are part of the key, so changing either bakes a new mesh.
	 */
	private record Key(Entity entity, EntityRenderer<?, ?> renderer, int light, Appearance appearance) {
	}

	/**
	 * mesh holds STRIDE floats and packed holds PACKED ints per vertex, so mesh.length / 8 always
	 * equals packed.length / 3.
	 */
	private record Pass(RenderType type, float[] mesh, int[] packed) {
	}

	/**
	 * Access order makes the first entry the least recently used one.
	 */
	private static final LinkedHashMap<Key, List<Pass>> CACHE = new LinkedHashMap<>(MAX_MESHES, 0.75F, true);
	/**
	 * A cleared reference returns null, which differs from any live level, so the cache is also
	 * cleared then.
	 */
	private static WeakReference<Object> level = new WeakReference<>(null);

	@SuppressWarnings({"rawtypes", "unchecked"})
	public static boolean draw(Entity entity, EntityRenderer renderer, float partialTick, int light, PoseStack poseStack, SubmitNodeCollector tasks,
			CameraRenderState camera) {
		ClientLevel world = Minecraft.getInstance().level;
		if (world == null)
			return false;
		// On a level change or the first call, every baked mesh is dropped.
		if (level.get() != world) {
			CACHE.clear();
			level = new WeakReference<>(world);
		}
		Appearance appearance = appearance(entity, renderer, partialTick);
		// false means nothing was submitted for this entity.
		if (appearance == null || appearance.invisible())
			return false;
		Key key = new Key(entity, renderer, light, appearance);
		List<Pass> passes = CACHE.get(key);
		if (passes == null) {
			// Eviction runs only on a miss, and the iterator's first entry is the least recently
			// used one, so the cache holds at most 16 entries before the new one is added.
			if (CACHE.size() >= MAX_MESHES) {
				Iterator<Map.Entry<Key, List<Pass>>> first = CACHE.entrySet().iterator();
				first.next();
				first.remove();
			}
			// A failed bake caches an empty list, so that entity returns false without rebaking.
			passes = bake(entity, renderer, partialTick, light, camera);
			CACHE.put(key, passes);
		}
		if (passes.isEmpty())
			return false;
		// Each lambda captures its own Pass and runs at draw time with the caller's pose, so one
		// baked mesh can be placed anywhere.
		for (Pass pass : passes)
			tasks.submitCustomGeometry(poseStack, pass.type(), (pose, consumer) -> replay(pass, pose, consumer));
		return true;
	}

	private static void replay(Pass pass, PoseStack.Pose pose, VertexConsumer consumer) {
		float[] mesh = pass.mesh();
		int[] packed = pass.packed();
		Vector3f normal = new Vector3f();
		// i steps by 8 floats and j by 3 ints, so vertex 2 reads mesh[16..23] and packed[6..8];
		// the position goes through the pose matrix in addVertex and the normal through the pose's
		// normal matrix.
		for (int i = 0, j = 0; i < mesh.length; i += STRIDE, j += PACKED) {
			normal.set(mesh[i + 5], mesh[i + 6], mesh[i + 7]);
			pose.normal().transform(normal);
			consumer.addVertex(pose, mesh[i], mesh[i + 1], mesh[i + 2])
					.setColor(packed[j])
					.setUv(mesh[i + 3], mesh[i + 4])
					.setOverlay(packed[j + 1])
					.setLight(packed[j + 2])
					.setNormal(normal.x(), normal.y(), normal.z());
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static Appearance appearance(Entity entity, EntityRenderer renderer, float partialTick) {
		if (!(renderer instanceof GeoEntityRenderer geo) || !(entity instanceof GeoAnimatable animatable))
			return null;
		// The identifiers come from a freshly filled state, so they reflect whatever
		// addAdditionalStateData sets for this animatable.
		GeoRenderState state = (GeoRenderState) geo.createRenderState(entity, (Void) null);
		geo.getGeoModel().addAdditionalStateData(animatable, null, state);
		return new Appearance(geo.getGeoModel().getModelResource(state), geo.getGeoModel().getTextureResource(state), geo.getRenderColor(animatable, null, partialTick),
				entity.isInvisible());
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static List<Pass> bake(Entity entity, EntityRenderer renderer, float partialTick, int light, CameraRenderState camera) {
		CaptureCollector collector = new CaptureCollector();
		try {
			EntityRenderState state = renderer.createRenderState(entity, partialTick);
			// The baked vertices carry the same light value that the key records, so a light
			// change bakes again.
			state.lightCoords = light;
			// A fresh PoseStack bakes the mesh in entity space, with the pose at this tick.
			renderer.submit(state, new PoseStack(), collector, camera);
			return collector.passes();
		} catch (RuntimeException ignored) {
			return List.of();
		}
	}

	/**
	 * Records the geometry submitted while baking, one vertex list per render type, instead of
	 * drawing it. The vertex limit covers all passes together.
	 */
	public static final class CaptureCollector implements SubmitNodeCollector {
		private final LinkedHashMap<RenderType, Capture> captures = new LinkedHashMap<>();
		private int vertices;

		@Override
		public OrderedSubmitNodeCollector order(int order) {
			return this;
		}

		@Override
		public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
			// Repeated submissions with one render type append to a single Capture, so they form
			// one pass; a ninth distinct type throws.
			Capture capture = this.captures.get(renderType);
			if (capture == null) {
				if (this.captures.size() >= MAX_PASSES)
					throw new IllegalStateException("Too many model render passes");
				capture = new Capture(this);
				this.captures.put(renderType, capture);
			}
			// Capture stores a vertex only when the next one starts, so finish must run after
			// render, or the last vertex of the submission would be lost.
			renderer.render(poseStack.last(), capture);
			capture.finish();
		}

		List<Pass> passes() {
			List<Pass> passes = new ArrayList<>();
			for (Map.Entry<RenderType, Capture> entry : this.captures.entrySet())
				if (entry.getValue().used > 0)
					passes.add(new Pass(entry.getKey(), Arrays.copyOf(entry.getValue().data, entry.getValue().used * STRIDE),
							Arrays.copyOf(entry.getValue().packed, entry.getValue().used * PACKED)));
			return List.copyOf(passes);
		}
	}

	/**
	 * A vertex is stored when the next one starts and when the submission ends.
	 */
	private static final class Capture implements VertexConsumer {
		private final CaptureCollector owner;
		private final float[] vertex = new float[STRIDE];
		private final int[] vertexPacked = new int[PACKED];
		private float[] data = new float[STRIDE * 64];
		private int[] packed = new int[PACKED * 64];
		private boolean pending;
		private int used;

		Capture(CaptureCollector owner) {
			this.owner = owner;
		}

		void finish() {
			if (!this.pending)
				return;
			this.pending = false;
			// The counter lives on the owner, so all captures share it: the 32769th vertex of a
			// bake throws.
			if (++this.owner.vertices > MAX_VERTICES)
				throw new IllegalStateException("Static entity mesh is too large");
			// Both arrays start at 64 vertices and double together, so checking data alone is
			// enough; the 65th vertex grows data from 512 to 1024 floats and packed from 192 to
			// 384 ints.
			if ((this.used + 1) * STRIDE > this.data.length) {
				this.data = Arrays.copyOf(this.data, this.data.length * 2);
				this.packed = Arrays.copyOf(this.packed, this.packed.length * 2);
			}
			System.arraycopy(this.vertex, 0, this.data, this.used * STRIDE, STRIDE);
			System.arraycopy(this.vertexPacked, 0, this.packed, this.used * PACKED, PACKED);
			this.used++;
		}

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			this.finish();
			// Clearing the buffer keeps a vertex that sets no UV or normal at zero instead of
			// reusing the previous vertex's values.
			Arrays.fill(this.vertex, 0.0F);
			this.vertex[0] = x;
			this.vertex[1] = y;
			this.vertex[2] = z;
			// Colour defaults to opaque white; overlay and light to 0.
			this.vertexPacked[0] = -1;
			this.vertexPacked[1] = 0;
			this.vertexPacked[2] = 0;
			this.pending = true;
			return this;
		}

		@Override
		public VertexConsumer setColor(int red, int green, int blue, int alpha) {
			// For example, red 255, green 0, blue 0 and alpha 255 pack to 0xFFFF0000.
			return this.setColor(alpha << 24 | red << 16 | green << 8 | blue);
		}

		@Override
		public VertexConsumer setColor(int color) {
			this.vertexPacked[0] = color;
			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			this.vertex[3] = u;
			this.vertex[4] = v;
			return this;
		}

		@Override
		public VertexConsumer setUv1(int u, int v) {
			// u fills the low 16 bits and v the high bits; this slot is replayed as the overlay,
			// and setUv2's slot as the light.
			this.vertexPacked[1] = u & 0xFFFF | v << 16;
			return this;
		}

		@Override
		public VertexConsumer setUv2(int u, int v) {
			this.vertexPacked[2] = u & 0xFFFF | v << 16;
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			this.vertex[5] = x;
			this.vertex[6] = y;
			this.vertex[7] = z;
			return this;
		}

		/**
		 * Line width is not stored, so replay never sets it.
		 */
		public VertexConsumer setLineWidth(float width) {
			return this;
		}
	}
}
