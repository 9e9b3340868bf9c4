package net.lanvirel.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders a GeckoLib entity once into static GPU buffers and replays them through a placeholder
 * render type so the draw stays in batch order.
 */
public final class StaticWorldMesh {
	private static final int MAX_MESHES = 16, MAX_PASSES = 8, MAX_VERTICES = 32768;

	private StaticWorldMesh() {
	}

	private record Appearance(ResourceLocation model, ResourceLocation texture, int color, boolean invisible) {
	}

	/**
	 * Light and appearance are part of the key, so changing either bakes a new mesh.
	 */
	private record Key(Entity entity, EntityRenderer<?> renderer, int light, Appearance appearance) {
	}

	private record Pass(RenderType type, VertexBuffer mesh) {
	}

	/**
	 * Access order makes the first entry the least recently used one.
	 */
	private static final LinkedHashMap<Key, List<Pass>> CACHE = new LinkedHashMap<>(MAX_MESHES, 0.75F, true);
	private static WeakReference<Object> level = new WeakReference<>(null);

	private record Draw(List<Pass> passes, Matrix4f pose, boolean ignoreFog) {
	}

	private static final List<Draw> WAITING = new ArrayList<>();
	// Empty placeholder type; ending its batch draws the queued static meshes in submission order.
	private static final RenderType BATCH = new RenderType("gecko_static_world_mesh",
			DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 256, false, false, () -> {
			}, () -> {
			}) {
		@Override
		public void end(BufferBuilder builder, VertexSorting sorting) {
			BufferBuilder.RenderedBuffer empty = builder.endOrDiscardIfEmpty();
			if (empty != null)
				empty.release();
			flush();
		}
	};

	public static boolean draw(Entity entity, EntityRenderer renderer, float partialTick, int light, PoseStack poseStack,
			MultiBufferSource.BufferSource bufferSource, boolean ignoreFog) {
		ClientLevel world = Minecraft.getInstance().level;
		if (world == null)
			return false;
		// On a level change or the first call, every GPU buffer is freed. Queued draws are dropped
		// first so none refer to a closed buffer.
		if (level.get() != world) {
			WAITING.clear();
			for (List<Pass> passes : CACHE.values())
				close(passes);
			CACHE.clear();
			level = new WeakReference<>(world);
		}
		Appearance appearance = appearance(entity, renderer, partialTick, light, poseStack, bufferSource);
		// false means nothing was queued for this entity.
		if (appearance == null || appearance.invisible())
			return false;
		Key key = new Key(entity, renderer, light, appearance);
		List<Pass> passes = CACHE.get(key);
		if (passes == null) {
			if (CACHE.size() >= MAX_MESHES) {
				// The old meshes are still queued; draw them before deleting any GPU buffer.
				if (!WAITING.isEmpty())
					bufferSource.endBatch(BATCH);
				Iterator<Map.Entry<Key, List<Pass>>> first = CACHE.entrySet().iterator();
				close(first.next().getValue());
				first.remove();
			}
			// A failed bake caches an empty list, so that entity returns false without rebaking.
			passes = bake(entity, renderer, partialTick, light);
			CACHE.put(key, passes);
		}
		if (passes.isEmpty())
			return false;
		// Requesting the placeholder buffer ends earlier batches, keeping the queued draw in order.
		bufferSource.getBuffer(BATCH);
		// The pose is copied because the stack changes after this call.
		WAITING.add(new Draw(passes, new Matrix4f(poseStack.last().pose()), ignoreFog));
		return true;
	}

	private static void flush() {
		try {
			for (Draw draw : WAITING) {
				// The current model-view is combined with the pose captured at queue time.
				Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
				view.mul(draw.pose());
				float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
				if (draw.ignoreFog()) {
					// Push the fog far beyond any visible distance.
					RenderSystem.setShaderFogStart(100_000_000);
					RenderSystem.setShaderFogEnd(200_000_000);
				}
				try {
					for (Pass pass : draw.passes()) {
						pass.type().setupRenderState();
						try {
							pass.mesh().bind();
							pass.mesh().drawWithShader(view, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
						} finally {
							VertexBuffer.unbind();
							pass.type().clearRenderState();
						}
					}
				} finally {
					if (draw.ignoreFog()) {
						RenderSystem.setShaderFogStart(fogStart);
						RenderSystem.setShaderFogEnd(fogEnd);
					}
				}
			}
		} finally {
			// Cleared even when drawing throws, so a failed batch is not replayed.
			WAITING.clear();
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static Appearance appearance(Entity entity, EntityRenderer renderer, float partialTick, int light,
			PoseStack poseStack, MultiBufferSource bufferSource) {
		return renderer instanceof GeoEntityRenderer geo && entity instanceof GeoAnimatable animatable
				? new Appearance(geo.getGeoModel().getModelResource(animatable), renderer.getTextureLocation(entity),
						geo.getRenderColor(animatable, partialTick, light).getColor(), entity.isInvisible())
				: null;
	}

	private static void close(List<Pass> passes) {
		for (Pass pass : passes)
			pass.mesh().close();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static List<Pass> bake(Entity entity, EntityRenderer renderer, float partialTick, int light) {
		LinkedHashMap<RenderType, Capture> captures = new LinkedHashMap<>();
		List<Pass> passes = new ArrayList<>();
		// Rendering and uploading may rebind texture unit 0, so its binding is restored in
		// finally.
		int previous = RenderSystem.getShaderTexture(0);
		try {
			MultiBufferSource source = type -> {
				Capture capture = captures.get(type);
				if (capture != null)
					return capture.builder;
				if (captures.size() >= MAX_PASSES)
					throw new IllegalStateException("Too many model render passes");
				Capture created = new Capture(type);
				captures.put(type, created);
				return created.builder;
			};
			// A fresh PoseStack bakes the mesh in entity space, with the yaw at this tick.
			renderer.render(entity, entity.getViewYRot(partialTick), partialTick, new PoseStack(), source, light);
			int total = 0;
			for (Map.Entry<RenderType, Capture> entry : captures.entrySet()) {
				BufferBuilder.RenderedBuffer built = entry.getValue().builder.endOrDiscardIfEmpty();
				if (built == null)
					continue;
				total += built.drawState().vertexCount();
				// The vertex limit covers all passes together.
				if (total > MAX_VERTICES) {
					built.release();
					throw new IllegalStateException("Static entity mesh is too large");
				}
				VertexBuffer vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
				passes.add(new Pass(entry.getKey(), vertexBuffer));
				// The buffer must be bound before upload.
				vertexBuffer.bind();
				vertexBuffer.upload(built);
			}
			return List.copyOf(passes);
		} catch (RuntimeException ignored) {
			// GPU buffers already made are freed, so a failure leaks nothing.
			close(passes);
			return List.of();
		} finally {
			VertexBuffer.unbind();
			for (Capture capture : captures.values())
				capture.close();
			RenderSystem.setShaderTexture(0, previous);
		}
	}

	private static final class Capture implements AutoCloseable {
		final BufferBuilder builder = new BufferBuilder(4096);

		Capture(RenderType type) {
			this.builder.begin(type.mode(), type.format());
		}

		@Override
		public void close() {
			this.builder.clear();
		}
	}
}
