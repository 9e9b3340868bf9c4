/*
 * Caches GeckoLib entity models as static GPU vertex buffers and draws them later, each with its
 * own pose. draw resets the cache when the client level changes and builds a key from the entity,
 * renderer, light and appearance. On a cache miss, bake renders the entity once into capturing
 * builders and uploads each render type's vertices to a static buffer. The result is either drawn
 * at once or queued as a Draw, and queued draws run in flush when the BATCH render type is drawn.
 * CACHE and WAITING are static state shared by every caller, and close releases the GPU buffers
 * they hold.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Stores the rendered model passes as static vertex buffers, but draws each model with its own world transform.
 */
public final class StaticWorldMesh {
	/**
	 * Caps: at most 16 cached keys before eviction, 8 render types per bake, and 32768 vertices
	 * summed over all passes of one bake. Exceeding either bake cap makes that bake return an
	 * empty pass list.
	 */
	private static final int MAX_MESHES = 16, MAX_PASSES = 8, MAX_VERTICES = 32768;
	private record Appearance(net.minecraft.resources.ResourceLocation model, net.minecraft.resources.ResourceLocation texture, int color, boolean invisible) {}
	/**
	 * Includes the entity instance itself, so each entity has its own entry. A change of light or
	 * appearance adds a new entry, and the old one ages out through eviction.
	 */
	private record Key(Entity entity, EntityRenderer<?> renderer, int light, Appearance appearance) {}
	private record Pass(net.minecraft.client.renderer.RenderType type, VertexBuffer mesh) {}
	/**
	 * Access-ordered (third argument true), so get moves an entry to the end and iteration starts
	 * at the least recently used entry, which eviction in draw relies on.
	 */
	private static final LinkedHashMap<Key, List<Pass>> CACHE = new LinkedHashMap<>(16, .75F, true);
	/**
	 * Weak so the cache does not keep a level alive. It starts empty, so the first draw always
	 * resets the cache.
	 */
	private static WeakReference<Object> level = new WeakReference<>(null);
	/**
	 * The pose is a copy taken when queued, because the caller's PoseStack keeps changing after
	 * draw returns.
	 */
	private record Draw(List<Pass> passes, Matrix4f pose, boolean ignoreFog) {}
	private static final List<Draw> WAITING = new ArrayList<>();
	/** Flushes the deferred passes when this render type's buffer is drawn. */
	private static final RenderType BATCH = new RenderType("gecko_static_world_mesh", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {}) {
		// draw requests this type from the buffer source only so that ending its batch reaches
		// this method. Whatever the builder holds is released, not drawn, and then the queued
		// meshes are drawn.
		@Override
		public void m_276775_(com.mojang.blaze3d.vertex.BufferBuilder builder, VertexSorting sorting) {
			var marker = builder.m_231168_();
			if (marker != null) marker.m_231200_();
			flush();
		}
	};

	private StaticWorldMesh() {}

	/**
	 * Returns false when the caller should render normally: no level, a non-GeckoLib or invisible
	 * entity, or no passes. A failed bake is cached as an empty list, so the same key keeps
	 * returning false without rebaking until it is evicted.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static boolean draw(Entity entity, EntityRenderer renderer, float partialTick, int light, PoseStack poses, MultiBufferSource.BufferSource pending, boolean ignoreFog) {
		var world = Minecraft.m_91087_().f_91073_;
		if (world == null) return false;
		// On a new level, queued draws are dropped and every cached buffer is closed before the
		// cache is bound to that level.
		if (level.get() != world) {
			WAITING.clear();
			for (var mesh : CACHE.values()) close(mesh);
			CACHE.clear();
			level = new WeakReference<>(world);
		}
		var appearance = appearance(entity, renderer, partialTick, light, poses, pending);
		if (appearance == null || appearance.invisible()) return false;
		var key = new Key(entity, renderer, light, appearance);
		var passes = CACHE.get(key);
		if (passes == null) {
			if (CACHE.size() >= MAX_MESHES) {
				// Queued draws are flushed first because one of them may reference the passes
				// about to be closed.
				if (!WAITING.isEmpty()) pending.m_109912_(BATCH);
				// Because of access order, the first entry is the least recently used.
				var oldest = CACHE.entrySet().iterator();
				close(oldest.next().getValue());
				oldest.remove();
			}
			passes = bake(entity, renderer, partialTick, light);
			CACHE.put(key, passes);
		}
		if (passes.isEmpty()) return false;
		// The mesh was baked with an identity pose, so this copied matrix alone places it in the
		// world.
		var draw = new Draw(passes, new Matrix4f(poses.m_85850_().m_252922_()), ignoreFog);
		// Batched buffer sources matched by usesExternalBatcher get an immediate draw. Any other
		// source gets a queued draw that waits for BATCH.
		if (usesExternalBatcher(pending)) drawMesh(draw);
		else {
			pending.m_6299_(BATCH);
			WAITING.add(draw);
		}
		return true;
	}

	private static boolean usesExternalBatcher(MultiBufferSource.BufferSource pending) {
		// Matching by class-name prefix needs no compile-time dependency on those classes.
		var type = pending.getClass().getName();
		return type.startsWith("net.irisshaders.batchedentityrendering.") || type.startsWith("net.coderbot.batchedentityrendering.");
	}

	private static void flush() {
		try {
			for (var draw : WAITING) drawMesh(draw);
		} finally {
			WAITING.clear();
		}
	}

	private static void drawMesh(Draw draw) {
		// The model-view matrix is read at draw time, not at queue time. For ignoreFog, fog is
		// pushed out to 1e8–2e8 and the previous values are restored even on failure.
		var worldPose = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(draw.pose());
		float fogStart = RenderSystem.getShaderFogStart();
		float fogEnd = RenderSystem.getShaderFogEnd();
		if (draw.ignoreFog()) {
			RenderSystem.setShaderFogStart(1.0E8F);
			RenderSystem.setShaderFogEnd(2.0E8F);
		}
		try {
			for (var pass : draw.passes()) {
				// Each pass sets up its render type's state and draws with the shader that state
				// selected. The finally unbinds the buffer and clears the state so a failing pass
				// does not leak it.
				pass.type().m_110185_();
				try {
					pass.mesh().m_85921_();
					pass.mesh().m_253207_(worldPose, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
				} finally {
					VertexBuffer.m_85931_();
					pass.type().m_110188_();
				}
			}
		} finally {
			if (draw.ignoreFog()) {
				RenderSystem.setShaderFogStart(fogStart);
				RenderSystem.setShaderFogEnd(fogEnd);
			}
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static Appearance appearance(Entity entity, EntityRenderer renderer, float partialTick, int light, PoseStack poses, MultiBufferSource buffers) {
		// Colour is read at the current partial tick and light, so a tint change alters the key
		// and causes a fresh bake.
		if (renderer instanceof GeoEntityRenderer geo && entity instanceof GeoAnimatable modelEntity)
			return new Appearance(geo.getGeoModel().getModelResource(modelEntity), renderer.m_5478_(entity), geo.getRenderColor(modelEntity, partialTick, light).getColor(), entity.m_20145_());
		// Non-GeckoLib entities keep the existing per-entity renderer path.
		return null;
	}

	private static void close(List<Pass> passes) {
		// An empty list from a failed bake makes this a no-op.
		for (var pass : passes) pass.mesh().close();
	}

	/**
	 * Renders the entity once at the origin with an identity PoseStack into private builders, one
	 * per requested render type. Non-empty builders are uploaded in request order, so the
	 * animation stays frozen at the bake's partial tick.
	 */
	private static List<Pass> bake(Entity entity, EntityRenderer renderer, float partialTick, int light) {
		var builders = new LinkedHashMap<RenderType, Capture>();
		var passes = new ArrayList<Pass>();
		int savedTexture = RenderSystem.getShaderTexture(0);
		try {
			// A repeated type gets its existing builder. A ninth distinct type throws, which the
			// catch turns into an empty result.
			var capture = (MultiBufferSource) type -> {
				var current = builders.get(type);
				if (current != null) return current.builder;
				if (builders.size() >= MAX_PASSES) throw new IllegalStateException("Too many model render passes");
				var created = new Capture(type);
				builders.put(type, created);
				return created.builder;
			};
			renderer.m_7392_(entity, entity.m_5675_(partialTick), partialTick, new PoseStack(), capture, light);
			int vertices = 0;
			for (var entry : builders.entrySet()) {
				var mesh = entry.getValue().builder.m_231168_();
				// A type that was requested but got no vertices yields null and no pass.
				if (mesh == null) continue;
				vertices += mesh.m_231198_().f_85734_();
				// Example: passes of 20000 then 13000 vertices sum to 33000 > 32768. The second
				// mesh is released, the throw unwinds, and the catch closes the first pass's
				// buffer.
				if (vertices > MAX_VERTICES) {
					mesh.m_231200_();
					throw new IllegalStateException("Static entity mesh is too large");
				}
				var buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
				// Added before upload so the catch can close this buffer if the upload throws.
				passes.add(new Pass(entry.getKey(), buffer));
				buffer.m_85921_();
				buffer.m_231221_(mesh);
			}
			return List.copyOf(passes);
		} catch (RuntimeException failure) {
			close(passes);
			return List.of();
		} finally {
			// Unbinds any vertex buffer, frees every builder and restores shader texture slot 0,
			// which the render call may have changed.
			VertexBuffer.m_85931_();
			for (var capture : builders.values()) capture.close();
			RenderSystem.setShaderTexture(0, savedTexture);
		}
	}

	/**
	 * Holds a builder with 4096 initial capacity, begun with the render type's settings at
	 * construction so the renderer can write to it at once. close frees it.
	 */
	private static final class Capture implements AutoCloseable {
		final com.mojang.blaze3d.vertex.BufferBuilder builder = new com.mojang.blaze3d.vertex.BufferBuilder(4096);

		Capture(RenderType type) {
			builder.m_166779_(type.m_173186_(), type.m_110508_());
		}

		@Override
		public void close() {
			builder.m_85729_();
		}
	}
}
