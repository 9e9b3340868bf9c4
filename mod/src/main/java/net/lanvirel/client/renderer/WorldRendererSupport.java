/*
 * Turns per-thread draw settings (culling, depth test and write, blend mode, texture) into cached
 * render pipelines and render types, uploads shapes to GPU buffers and draws each one in its own
 * render pass. Settings live in a thread-local object whose setters also set bits in an override
 * mask, and override() and collector() only change anything when one of those bits is set. Built
 * pipelines, render types, override types and uploaded geometry are kept in static maps. Geometry
 * is evicted by a byte budget in least-recently-used order and by the per-frame handler, which
 * also drops the preview-entity and block-entity caches when no level is loaded.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Registered on the client event bus so that beginFrame runs before every rendered frame.
 */
@EventBusSubscriber(Dist.CLIENT)
public final class WorldRendererSupport {
	private WorldRendererSupport() {
	}

	/**
	 * The u and v coordinates are only written to the mesh when the owning shape is textured.
	 */
	public record Vertex(float x, float y, float z, float u, float v, int color) {
	}

	/**
	 * Key for the geometry cache. The vertex list is copied so the key cannot change after
	 * insertion, and the hash is computed once because vertex lists can be long; equals compares
	 * that hash first so that most unequal shapes are rejected before the full list comparison.
	 */
	public static final class Shape {
		public final List<Vertex> vertices;
		public final VertexFormat.Mode mode;
		public final boolean textured;
		private final int hash;

		public Shape(List<Vertex> vertices, VertexFormat.Mode mode, boolean textured) {
			this.vertices = List.copyOf(vertices);
			this.mode = mode;
			this.textured = textured;
			this.hash = 31 * (31 * this.vertices.hashCode() + mode.hashCode()) + Boolean.hashCode(textured);
		}

		public int hashCode() {
			return this.hash;
		}

		public boolean equals(Object value) {
			return this == value || value instanceof Shape shape && this.hash == shape.hash
					&& this.mode == shape.mode && this.textured == shape.textured
					&& this.vertices.equals(shape.vertices);
		}
	}

	/**
	 * Mutable draw state for the calling thread. The bits of overrides are 1 for cull, 2 for depth
	 * test, 4 for depth write and 8 for blend. setTexture sets no bit, so a texture change alone
	 * leaves override() and collector() returning their inputs unchanged.
	 */
	public static final class Settings {
		public boolean cull = true;
		public boolean depthTest = true;
		public boolean depthWrite = true;
		public String blend = "DEFAULT";
		public int overrides;
		public Identifier texture = Identifier.withDefaultNamespace("textures/misc/white.png");

		/**
		 * The copy shares the same Identifier instance, and its overrides mask carries over, so
		 * the copy behaves exactly like the source in override().
		 */
		public Settings copy() {
			Settings copied = new Settings();
			copied.cull = this.cull;
			copied.depthTest = this.depthTest;
			copied.depthWrite = this.depthWrite;
			copied.overrides = this.overrides;
			copied.blend = this.blend;
			copied.texture = this.texture;
			return copied;
		}
	}

	/**
	 * Each thread lazily gets its own defaults, and nothing is shared between threads.
	 */
	private static final ThreadLocal<Settings> SETTINGS = ThreadLocal.withInitial(Settings::new);

	public static Settings settings() {
		return SETTINGS.get();
	}

	/**
	 * resetSettings installs fresh defaults right away, while clearSettings drops the value so the
	 * next settings() call creates it.
	 */
	public static void resetSettings() {
		SETTINGS.set(new Settings());
	}

	public static void clearSettings() {
		SETTINGS.remove();
	}

	/**
	 * Once set, an override bit stays set until the settings are reset or cleared, even if the
	 * value is set back to its default.
	 */
	public static void setCulling(boolean cull) {
		settings().cull = cull;
		settings().overrides |= 1;
	}

	public static void setDepthTest(boolean depthTest) {
		settings().depthTest = depthTest;
		settings().overrides |= 2;
	}

	public static void setDepthWrite(boolean depthWrite) {
		settings().depthWrite = depthWrite;
		settings().overrides |= 4;
	}

	public static void setBlending(String blend) {
		settings().blend = blend;
		settings().overrides |= 8;
	}

	public static void setTexture(String texture) {
		// Identifier.parse rejects malformed strings by throwing, and in that case the previous
		// texture stays in place.
		settings().texture = Identifier.parse(texture);
	}

	/**
	 * Holds everything that goes into a built pipeline. TypeKey adds the texture, so that types
	 * sharing a pipeline but using different textures stay distinct.
	 */
	private record PipelineKey(String base, VertexFormat.Mode mode, boolean textured, boolean cull,
			boolean depthTest, boolean depthWrite, String blend) {
	}

	private record TypeKey(PipelineKey pipeline, Identifier texture) {
	}

	private static final Map<PipelineKey, RenderPipeline> PIPELINES = new HashMap<>();
	private static final Map<TypeKey, RenderType> TYPES = new HashMap<>();
	/**
	 * Counter that gives each built pipeline a unique location; type() and override() both draw
	 * from it.
	 */
	private static int nextPipeline;

	/**
	 * Any name not listed, including "DEFAULT", falls through to standard src-alpha /
	 * one-minus-src-alpha blending. "NONE" uses the default color target with no blend function.
	 */
	private static ColorTargetState colorTarget(String blend) {
		return switch (blend) {
			case "NONE" -> ColorTargetState.DEFAULT;
			case "ALPHA" -> new ColorTargetState(BlendFunction.TRANSLUCENT);
			case "ADDITION" -> new ColorTargetState(new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE, SourceFactor.ONE, DestFactor.ZERO));
			case "MULTIPLICATION" -> new ColorTargetState(new BlendFunction(SourceFactor.DST_COLOR, DestFactor.ONE_MINUS_SRC_ALPHA, SourceFactor.ONE, DestFactor.ZERO));
			default -> new ColorTargetState(new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA, SourceFactor.ONE, DestFactor.ZERO));
		};
	}

	/**
	 * Ignores the override mask and applies every state field. With depth testing off, depth
	 * writing is also forced off: for example, depthTest=false with depthWrite=true gives
	 * ALWAYS_PASS with no write.
	 */
	private static RenderType type(RenderPipeline base, VertexFormat.Mode mode, boolean textured, Settings state) {
		PipelineKey key = new PipelineKey(base.getLocation().toString(), mode, textured,
				state.cull, state.depthTest, state.depthWrite, state.blend);
		RenderPipeline pipeline = PIPELINES.computeIfAbsent(key, ignored -> base.toBuilder()
				.withLocation(Identifier.fromNamespaceAndPath("lanvirel", "world_renderer/" + nextPipeline++))
				.withCull(key.cull)
				.withColorTargetState(colorTarget(key.blend))
				.withDepthStencilState(new DepthStencilState(
						key.depthTest ? CompareOp.LESS_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS,
						key.depthTest && key.depthWrite))
				.withVertexFormat(base.getVertexFormat(), mode)
				.build());
		// Untextured types are keyed with a null texture, so they share one entry whatever the
		// settings hold.
		TypeKey typeKey = new TypeKey(key, textured ? state.texture : null);
		return TYPES.computeIfAbsent(typeKey, ignored -> {
			RenderSetup.RenderSetupBuilder builder = RenderSetup.builder(pipeline);
			if (textured)
				builder.withTexture("Sampler0", typeKey.texture);
			return RenderType.create("lanvirel_world_renderer", builder.createRenderSetup());
		});
	}

	public static RenderType lineType(Settings settings) {
		return override(RenderTypes.lines(), settings);
	}

	/**
	 * Scales 2.5 with the window width relative to 1920 and never goes below 2.5. For example,
	 * 3840 gives 5.0, while 1280 gives about 1.67 and so returns 2.5.
	 */
	public static float lineWidth(int windowWidth) {
		return Math.max(2.5F, windowWidth / 1920.0F * 2.5F);
	}

	private static final Map<String, RenderPipeline> GUI_TEXTURE_PIPELINES = new HashMap<>();

	/**
	 * Only the blend bit is honoured here. The pipeline is cached per blend name, and that name,
	 * lowercased, forms the location.
	 */
	public static RenderPipeline guiTexturePipeline() {
		Settings state = settings();
		if ((state.overrides & 8) == 0)
			return RenderPipelines.GUI_TEXTURED;
		return GUI_TEXTURE_PIPELINES.computeIfAbsent(state.blend, blend -> RenderPipelines.GUI_TEXTURED.toBuilder()
				.withLocation(Identifier.fromNamespaceAndPath("lanvirel", "world_renderer/gui_" + blend.toLowerCase(Locale.ROOT)))
				.withColorTargetState(colorTarget(blend))
				.build());
	}

	public static RenderType trailType() {
		return TrailType.VALUE;
	}

	/**
	 * Holder class, so the trail type is built on the first trailType() call: untextured quads
	 * with no culling, alpha blending and default depth settings.
	 */
	private static final class TrailType {
		private static final RenderType VALUE = create();

		private static RenderType create() {
			Settings trail = new Settings();
			trail.cull = false;
			trail.blend = "ALPHA";
			return WorldRendererSupport.type(RenderPipelines.DEBUG_QUADS, VertexFormat.Mode.QUADS, false, trail);
		}
	}

	public static RenderType shapeType(Shape shape, Settings state) {
		// Textured shapes build on END_SKY's pipeline and untextured ones on DEBUG_QUADS.
		return type(shape.textured ? RenderPipelines.END_SKY : RenderPipelines.DEBUG_QUADS, shape.mode, shape.textured, state);
	}

	private record OverrideKey(RenderType original, boolean cull, boolean depthTest, boolean depthWrite,
			String blend, int overrides) {
	}

	private static final Map<OverrideKey, RenderType> OVERRIDES = new HashMap<>();
	/**
	 * Reflective handle on RenderType's private "state" field; if the field is absent, loading
	 * this class fails.
	 */
	private static final Field TYPE_SETUP;
	private static final long GEOMETRY_BUDGET = 64L * 1024L * 1024L;
	private static long geometryBytes;
	private static long frame;
	/**
	 * Access-ordered map, so iteration starts from the least recently used shape and eviction
	 * removes those first.
	 */
	private static final LinkedHashMap<Shape, Geometry> GEOMETRY = new LinkedHashMap<>(16, 0.75F, true);
	private static ClientLevel previewLevel;
	private static final Map<EntityType<?>, Entity> PREVIEWS = new HashMap<>();
	/**
	 * Starts as null, so the first blockEntityPositions call always scans.
	 */
	private static ClientLevel blockLevel;
	private static List<BlockPos> blockPositions = List.of();
	private static long blockTick = Long.MIN_VALUE;
	private static int blockChunkX;
	private static int blockChunkZ;
	private static int blockRange;

	static {
		try {
			TYPE_SETUP = RenderType.class.getDeclaredField("state");
			TYPE_SETUP.setAccessible(true);
		} catch (ReflectiveOperationException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	/**
	 * Rebuilds the original type's pipeline, changing only the state whose bit is set, and caches
	 * the result per original type and state. Depth: with bit 2 set and depthTest false, the
	 * result is ALWAYS_PASS with no write. With only bit 4 set, the original compare op is kept
	 * and the write follows depthWrite. An original with no depth state counts as ALWAYS_PASS with
	 * no write and zero bias.
	 */
	public static RenderType override(RenderType original, Settings state) {
		if (state.overrides == 0)
			return original;
		OverrideKey key = new OverrideKey(original, state.cull, state.depthTest, state.depthWrite, state.blend, state.overrides);
		return OVERRIDES.computeIfAbsent(key, ignored -> {
			try {
				RenderPipeline.Builder pipeline = original.pipeline().toBuilder()
						.withLocation(Identifier.fromNamespaceAndPath("lanvirel", "world_renderer/override_" + nextPipeline++));
				if ((key.overrides & 1) != 0)
					pipeline.withCull(key.cull);
				DepthStencilState depth = original.pipeline().getDepthStencilState();
				if ((key.overrides & (2 | 4)) != 0)
					pipeline.withDepthStencilState(new DepthStencilState(
							(key.overrides & 2) != 0 ? key.depthTest ? CompareOp.LESS_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS : (depth == null ? CompareOp.ALWAYS_PASS : depth.depthTest()),
							((key.overrides & 2) == 0 || key.depthTest) && ((key.overrides & 4) != 0 ? key.depthWrite : (depth != null && depth.writeDepth())),
							depth == null ? 0.0F : depth.depthBiasScaleFactor(),
							depth == null ? 0.0F : depth.depthBiasConstant()));
				if ((key.overrides & 8) != 0)
					pipeline.withColorTargetState(colorTarget(key.blend));
				// Copies each non-static RenderSetup field except pipeline onto the builder field
				// of the same name. The textures map is merged into the builder's own map rather
				// than replacing it, and a builder lacking a matching field ends up as an
				// IllegalStateException.
				RenderSetup setup = (RenderSetup) TYPE_SETUP.get(original);
				RenderSetup.RenderSetupBuilder builder = RenderSetup.builder(pipeline.build());
				// Copy every remaining setup field of the original type onto the builder for the new pipeline
				for (Field source : RenderSetup.class.getDeclaredFields()) {
					if (Modifier.isStatic(source.getModifiers()) || source.getName().equals("pipeline"))
						continue;
					source.setAccessible(true);
					Field target = builder.getClass().getDeclaredField(source.getName());
					target.setAccessible(true);
					if (source.getName().equals("textures"))
						((Map<Object, Object>) target.get(builder)).putAll((Map<?, ?>) source.get(setup));
					else
						target.set(builder, source.get(setup));
				}
				return RenderType.create("lanvirel_world_renderer_override", builder.createRenderSetup());
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException("World Renderer 26.1.2 pipeline setup could not be copied", ex);
			}
		});
	}

	/**
	 * Returns a dynamic proxy that swaps every RenderType argument for its overridden version
	 * before forwarding the call.
	 */
	public static SubmitNodeCollector collector(SubmitNodeCollector delegate, Settings state) {
		if (state.overrides == 0)
			return delegate;
		return (SubmitNodeCollector) wrapCollector(delegate, state, SubmitNodeCollector.class);
	}

	private static Object wrapCollector(OrderedSubmitNodeCollector delegate, Settings state, Class<?> type) {
		// Default methods run on the proxy itself, so their internal calls pass back through this
		// handler and also get overrides. Returned ordered collectors are wrapped too, so chained
		// submissions keep the settings, and the InvocationTargetException cause is rethrown so
		// callers see the delegate's own exception.
		return Proxy.newProxyInstance(WorldRendererSupport.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.isDefault())
				return InvocationHandler.invokeDefault(proxy, method, args);
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					if (args[i] instanceof RenderType original)
						args[i] = override(original, state);
				}
			}
			try {
				Object result = method.invoke(delegate, args);
				return result instanceof OrderedSubmitNodeCollector ordered
						? wrapCollector(ordered, state, OrderedSubmitNodeCollector.class)
						: result;
			} catch (InvocationTargetException ex) {
				throw ex.getCause();
			}
		});
	}

	/**
	 * GPU copies of one shape's mesh, owned by the cache and freed through close(). bytes is the
	 * CPU-side size that counts against the budget.
	 */
	private static final class Geometry implements AutoCloseable {
		final GpuBuffer vertices;
		final GpuBuffer indices;
		final VertexFormat.IndexType indexType;
		final VertexFormat.Mode mode;
		final int indexCount;
		final long bytes;
		long lastFrame;

		Geometry(Shape shape) {
			VertexFormat format = shape.textured ? DefaultVertexFormat.POSITION_TEX_COLOR : DefaultVertexFormat.POSITION_COLOR;
			BufferBuilder builder = Tesselator.getInstance().begin(shape.mode, format);
			for (Vertex point : shape.vertices) {
				VertexConsumer consumer = builder.addVertex(point.x, point.y, point.z).setColor(point.color);
				if (shape.textured)
					consumer.setUv(point.u, point.v);
			}
			// The CPU-side mesh is closed after the upload, while the GPU buffers outlive it.
			try (MeshData mesh = builder.buildOrThrow()) {
				this.vertices = RenderSystem.getDevice().createBuffer(
						() -> "lanvirel World Renderer vertices",
						32,
						mesh.vertexBuffer());
				this.indexCount = mesh.drawState().indexCount();
				this.indexType = mesh.drawState().indexType();
				this.mode = shape.mode;
				// Meshes built without an index buffer keep indices null, and draw() then uses the
				// shared sequential buffer.
				if (mesh.indexBuffer() != null) {
					this.indices = RenderSystem.getDevice().createBuffer(
							() -> "lanvirel World Renderer indices",
							64,
							mesh.indexBuffer());
				} else {
					this.indices = null;
				}
				this.bytes = mesh.vertexBuffer().remaining()
						+ (mesh.indexBuffer() == null ? 0 : mesh.indexBuffer().remaining());
			}
		}

		public void close() {
			this.vertices.close();
			if (this.indices != null)
				this.indices.close();
		}
	}

	/**
	 * A cache hit refreshes the access order through get(). On a miss, the new entry goes last and
	 * older entries are evicted until the total fits the 64 MiB budget, always keeping at least
	 * one entry. For example, 60 MiB cached plus a new 10 MiB mesh evicts the oldest entries until
	 * the total is at most 64.
	 */
	private static Geometry geometry(Shape shape) {
		Geometry geometry = GEOMETRY.get(shape);
		if (geometry == null) {
			geometry = new Geometry(shape);
			GEOMETRY.put(shape, geometry);
			geometryBytes += geometry.bytes;
			Iterator<Map.Entry<Shape, Geometry>> iterator = GEOMETRY.entrySet().iterator();
			while (geometryBytes > GEOMETRY_BUDGET && GEOMETRY.size() > 1 && iterator.hasNext()) {
				Map.Entry<Shape, Geometry> old = iterator.next();
				geometryBytes -= old.getValue().bytes;
				old.getValue().close();
				iterator.remove();
			}
		}
		// Stamped on every use so that beginFrame can free geometry left idle for over 120 frames.
		geometry.lastFrame = frame;
		return geometry;
	}

	/**
	 * The cache is emptied whenever the level changes. A type whose create returns null is not
	 * cached, so it is retried on the next call.
	 */
	public static Entity previewEntity(EntityType<?> type, ClientLevel level) {
		if (previewLevel != level) {
			PREVIEWS.clear();
			previewLevel = level;
		}
		Entity entity = PREVIEWS.get(type);
		if (entity == null && (entity = type.create(level, EntitySpawnReason.LOAD)) != null)
			PREVIEWS.put(type, entity);
		return entity;
	}

	/**
	 * Reuses the last scan when the level, player chunk and render distance all match and fewer
	 * than 5 game ticks have passed; a tick earlier than the stored one forces a rescan. Otherwise
	 * it collects block-entity positions from every fully loaded chunk in the (2r+1)² square, for
	 * example 289 chunks for a distance of 8, without loading new ones.
	 */
	public static List<BlockPos> blockEntityPositions(ClientLevel level) {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null)
			return List.of();
		// The shift divides by 16 rounding down, so block -1 falls in chunk -1, not 0.
		int chunkX = client.player.blockPosition().getX() >> 4;
		int chunkZ = client.player.blockPosition().getZ() >> 4;
		int range = client.options.getEffectiveRenderDistance();
		long tick = level.getGameTime();
		if (blockLevel == level && chunkX == blockChunkX && chunkZ == blockChunkZ && range == blockRange
				&& tick >= blockTick && tick - blockTick < 5L) {
			return blockPositions;
		}
		ArrayList<BlockPos> positions = new ArrayList<>();
		for (int z = chunkZ - range; z <= chunkZ + range; z++) {
			for (int x = chunkX - range; x <= chunkX + range; x++) {
				LevelChunk chunk = level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
				if (chunk != null)
					positions.addAll(chunk.getBlockEntities().keySet());
			}
		}
		blockLevel = level;
		blockChunkX = chunkX;
		blockChunkZ = chunkZ;
		blockRange = range;
		blockTick = tick;
		blockPositions = List.copyOf(positions);
		return blockPositions;
	}

	@SubscribeEvent
	public static void beginFrame(RenderFrameEvent.Pre event) {
		frame++;
		boolean inWorld = Minecraft.getInstance().level != null;
		Iterator<Map.Entry<Shape, Geometry>> iterator = GEOMETRY.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Shape, Geometry> entry = iterator.next();
			if (inWorld && frame - entry.getValue().lastFrame <= 120L)
				continue;
			geometryBytes -= entry.getValue().bytes;
			entry.getValue().close();
			iterator.remove();
		}
		if (!inWorld) {
			PREVIEWS.clear();
			previewLevel = null;
			blockLevel = null;
			blockPositions = List.of();
			blockTick = Long.MIN_VALUE;
		}
	}

	/**
	 * Null or empty shapes draw nothing. The color is packed ARGB, so 0x80FF0000 becomes (1, 0, 0,
	 * about 0.5); >>> keeps the alpha non-negative.
	 */
	public static void draw(Shape shape, Settings state, Matrix4f matrix, int color) {
		if (shape == null || shape.vertices.isEmpty())
			return;
		Geometry geometry = geometry(shape);
		RenderType renderType = shapeType(shape, state);
		GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(
				new Matrix4f(RenderSystem.getModelViewMatrix()).mul(matrix),
				new Vector4f((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F,
						(color & 255) / 255.0F, (color >>> 24) / 255.0F),
				new Vector3f(),
				new Matrix4f());
		RenderTarget render = Minecraft.getInstance().getMainRenderTarget();
		// Honours output texture overrides so the shape lands in whichever target is currently
		// bound.
		GpuTextureView colorView = RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride : render.getColorTextureView();
		GpuTextureView depthView = RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : render.getDepthTextureView();
		GpuBuffer indices = geometry.indices;
		VertexFormat.IndexType indexType = geometry.indexType;
		// Non-indexed meshes borrow the mode's shared sequential index buffer, grown to
		// indexCount.
		if (indices == null) {
			RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(geometry.mode);
			indices = sequential.getBuffer(geometry.indexCount);
			indexType = sequential.type();
		}
		// The texture is looked up from the current settings, the same identifier shapeType used
		// to key its render type.
		AbstractTexture texture = shape.textured
				? Minecraft.getInstance().getTextureManager().getTexture(state.texture) : null;
		GpuTextureView textureView = texture == null ? null : texture.getTextureView();
		GpuSampler sampler = texture == null ? null : texture.getSampler();
		// Neither clear value is given, so the pass draws over the existing color and depth
		// contents.
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "lanvirel World Renderer shape",
				colorView, OptionalInt.empty(), depthView, OptionalDouble.empty())) {
			pass.setPipeline(renderType.pipeline());
			RenderSystem.bindDefaultUniforms(pass);
			pass.setUniform("DynamicTransforms", transforms);
			pass.setVertexBuffer(0, geometry.vertices);
			pass.setIndexBuffer(indices, indexType);
			if (texture != null)
				pass.bindTexture("Sampler0", textureView, sampler);
			pass.drawIndexed(0, 0, geometry.indexCount, 1);
		}
	}
}
