/*
 * Draws animated GeckoLib cuboid models by uploading their rest-pose geometry to GPU vertex
 * buffers once, then sending only per-bone matrices to a custom vertex shader each frame. submit
 * runs during entity submission: it bakes or looks up a cached Mesh for the model, and its
 * custom-geometry callback samples each bone's current pose into per-page matrix arrays and queues
 * a Draw. Level-stage events drive the frame: begin resets the queues after opaque blocks, and
 * flush replays the opaque and translucent queues after their feature stages. All state is static
 * and shared between these calls, so begin must run before submit and flush must follow it within
 * the same frame.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.IntArrays;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

@EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT)
public final class AnimatedWorldMesh {
    /**
     * Bones per page; each page gets its own vertex buffer and a uniform holding this many 4x4
     * matrices.
     */
    private static final int PAGE_BONES = 48;
    /**
     * MAX_BONES caps the bones with cubes per model, MAX_QUADS caps quads across all pages of one
     * model, and CACHE_LIMIT caps how many baked models stay resident.
     */
    private static final int MAX_BONES = 192, MAX_QUADS = 8192, CACHE_LIMIT = 24;
    /**
     * Bone palette size is 48 matrices of 16 floats plus one vec4 of light and overlay
     * coordinates: 48*16*4 + 16 = 3088 bytes.
     */
    private static final int UNIFORM_BYTES = PAGE_BONES * 16 * Float.BYTES + 4 * Float.BYTES;
    /**
     * Comma-separated list of entity types read from a system property; the default "*" enables
     * every type.
     */
    private static final String ENABLED = System.getProperty("geckorenderer.gpuAnimatedMob", "*");
    /**
     * Splitting on commas with surrounding whitespace turns "a , b" into a and b.
     */
    private static final Set<String> TYPES = new HashSet<>(Arrays.asList(ENABLED.split("\\s*,\\s*")));
    /**
     * Pipeline locations that failed reflection, compilation or drawing; entries are never
     * removed, so submit declines their render types from then on.
     */
    private static final Set<String> FAILED_PIPELINES = new HashSet<>();
    /**
     * Access-ordered, so the first entry is the least recently used model, which is the end begin
     * evicts from.
     */
    private static final LinkedHashMap<BakedGeoModel, Mesh> CACHE = new LinkedHashMap<>(32, .75f, true);
    /**
     * Maps a source pipeline to its animated variant; computeIfAbsent stores nothing when
     * compilation returns null.
     */
    private static final Map<RenderPipeline, RenderPipeline> PIPELINES = new IdentityHashMap<>();
    /**
     * Draws queued by submit callbacks during this frame, split by blend mode and emptied by
     * flush.
     */
    private static final List<Draw> OPAQUE = new ArrayList<>(), TRANSLUCENT = new ArrayList<>();
    /**
     * Camera of the current frame; submit only accepts passes whose camera state is this exact
     * instance, and the translucent flush clears it.
     */
    private static CameraRenderState activeCamera;
    private static Object activeLevel;
    /**
     * Set when a model missed the cache while it was full, so the next begin frees one slot.
     */
    private static boolean capacityMiss;
    /**
     * True when either listed mod is loaded; submit then declines every model.
     */
    private static final boolean SHADERS = ModList.get().isLoaded("iris") || ModList.get().isLoaded("oculus");

    @SubscribeEvent
    public static void opaqueTerrain(RenderLevelStageEvent.AfterOpaqueBlocks event) {
        begin(event.getLevelRenderState().cameraRenderState);
    }

    @SubscribeEvent
    public static void opaqueFeatures(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        // Replays the opaque queue once opaque features have been drawn.
        flush(false);
    }

    @SubscribeEvent
    public static void translucentFeatures(RenderLevelStageEvent.AfterTranslucentFeatures event) {
        // Translucent draws go last and also end the frame.
        flush(true);
    }

    static boolean usesIrisEntityBuffers() {
        return SHADERS;
    }

    private AnimatedWorldMesh() {
    }

    /**
     * Empties both queues and records the camera. A level change closes every cached mesh's GPU
     * buffers and clears the cache; otherwise, after a frame that had a miss against a full cache,
     * the least recently used mesh is closed and dropped, so one slot is freed per frame while
     * misses continue.
     */
    public static void begin(CameraRenderState camera) {
        OPAQUE.clear();
        TRANSLUCENT.clear();
        activeCamera = camera;
        ClientLevel level = Minecraft.getInstance().level;
        if (level != activeLevel) {
            for (Mesh m : CACHE.values())
                m.close();
            CACHE.clear();
            activeLevel = level;
        } else if (capacityMiss && CACHE.size() >= CACHE_LIMIT) {
            CACHE.pollFirstEntry().getValue().close();
        }
        // Reset every frame so eviction only follows a fresh miss.
        capacityMiss = false;
    }

    /**
     * Returns true only when a custom-geometry task was queued; false means nothing was submitted.
     * It declines for a capture collector, when the shader flag is set, when no frame is active or
     * the pass uses another camera, for isMissingno models and disabled entity types, for any
     * render type other than entity cutout or entity translucent with this texture, and for
     * pipelines already marked failed.
     */
    static boolean submit(
            RenderPassInfo<?> pass,
            OrderedSubmitNodeCollector tasks,
            RenderType type,
            Identifier texture,
            String entityType) {
        if (tasks instanceof StaticWorldMesh.CaptureCollector)
            return false;
        if (SHADERS || activeCamera == null || activeCamera != pass.cameraState()
                || type == null || pass.model().isMissingno()
                || !(TYPES.contains("*") || TYPES.contains(entityType)))
            return false;
        boolean translucent = type == RenderTypes.entityTranslucent(texture);
        if (!translucent && type != RenderTypes.entityCutout(texture))
            return false;
        var pipelineId = type.pipeline().getLocation().toString();
        if (FAILED_PIPELINES.contains(pipelineId))
            return false;
        var model = pass.model();
        var mesh = CACHE.get(model);
        if (mesh == null) {
            // A full cache never grows here; the miss is flagged and begin evicts one entry next
            // frame.
            if (CACHE.size() >= CACHE_LIMIT) {
                capacityMiss = true;
                return false;
            }
            try {
                // A bake failure caches Mesh.EMPTY, so an unsupported model is not re-baked every
                // frame and is turned away by the page check below.
                mesh = bake(model);
            } catch (RuntimeException failure) {
                mesh = Mesh.EMPTY;
            }
            CACHE.put(model, mesh);
        }
        // Translucent quads are sorted within one page, so only a single-page mesh keeps all its
        // quads in one back-to-front order.
        if (mesh.pages().isEmpty() || translucent && mesh.pages().size() != 1)
            return false;
        var cached = mesh;
        final RenderSetup setup;
        final RenderPipeline pipeline;
        try {
            // Reads the render type's private setup reflectively to reach its bound textures at
            // draw time; a reflection or compile error marks the pipeline failed.
            setup = (RenderSetup) SetupFields.STATE.get(type);
            pipeline = PIPELINES.computeIfAbsent(
                    type.pipeline(),
                    AnimatedWorldMesh::compilePipeline);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            FAILED_PIPELINES.add(pipelineId);
            return false;
        }
        // A null from compilation is not stored in PIPELINES, so this FAILED_PIPELINES entry is
        // what stops a retry.
        if (pipeline == null) {
            FAILED_PIPELINES.add(pipelineId);
            return false;
        }
        // The callback runs later with the collector's pose; it is copied onto the pass's own
        // stack inside a push/pop so that stack is unchanged afterwards.
        tasks.submitCustomGeometry(pass.poseStack(), type, (pose, vertices) -> {
            PoseStack stack = pass.poseStack();
            stack.pushPose();
            try {
                stack.last().set(pose);
                // renderPosed applies the current animation, then each bone's matrix is written
                // into its page array; bones never written stay all zeros.
                pass.renderPosed(() -> {
                    var matrices = new float[cached.pages().size()][PAGE_BONES * 16];
                    for (GeoBone bone : model.topLevelBones())
                        sample(bone, pass, stack, cached.slots(), matrices);
                    // The Draw keeps this pass's tint, light and overlay, and reaches the GPU only
                    // at flush.
                    var draw = new Draw(cached, type, setup, pipeline,
                            matrices, pass.renderColor(), pass.packedLight(), pass.packedOverlay());
                    (translucent ? TRANSLUCENT : OPAQUE).add(draw);
                });
            } finally {
                stack.popPose();
            }
        });
        return true;
    }

    /**
     * A quad's center in baked mesh space plus its bone slot, used to depth-sort translucent
     * quads.
     */
    private record Quad(float x, float y, float z, int slot) {
    }

    /**
     * Where a bone's matrix lives: the page index and the offset within that page's 48-matrix
     * palette.
     */
    private record Slot(int page, int slot) {
    }

    /**
     * One uploaded vertex buffer for up to 48 bones, its quads in buffer order, and the index
     * count for its quad draw.
     */
    private record Page(GpuBuffer vertices, List<Quad> quads, int indexCount) {
    }

    /**
     * A baked model: its pages plus the bone-to-slot map that sample uses. close frees the pages'
     * GPU buffers; EMPTY owns none.
     */
    private record Mesh(List<Page> pages, IdentityHashMap<GeoBone, Slot> slots) {
        static final Mesh EMPTY = new Mesh(List.of(), new IdentityHashMap<>());

        void close() {
            for (var page : pages)
                page.vertices().close();
        }
    }

    /**
     * One queued model instance: the cached mesh, render state, per-page bone matrices and packed
     * ARGB color, light and overlay.
     */
    private record Draw(
            Mesh mesh, RenderType type, RenderSetup setup, RenderPipeline pipeline, float[][] bones,
            int color, int light, int overlay) {
    }

    private static RenderPipeline compilePipeline(RenderPipeline original) {
        // Copy the original pipeline's state, then swap in the animated vertex
        // shader and add the bone matrix buffer.
        var state = new RenderPipeline.Snippet(Optional.empty(),
                Optional.of(original.getFragmentShader()),
                Optional.of(original.getShaderDefines()),
                Optional.of(original.getSamplers()),
                Optional.of(original.getUniforms()),
                Optional.of(original.getColorTargetState()),
                Optional.ofNullable(original.getDepthStencilState()),
                Optional.of(original.getPolygonMode()),
                Optional.of(original.isCull()),
                Optional.of(original.getVertexFormat()),
                Optional.of(original.getVertexFormatMode()));
        // The location suffix is the map size at compile time, so the first variant is
        // animated_gpu/0.
        var pipeline = RenderPipeline.builder(state)
                .withLocation(Identifier.fromNamespaceAndPath(
                        "lanvirel", "animated_gpu/" + PIPELINES.size()))
                .withVertexShader(Identifier.fromNamespaceAndPath(
                        "lanvirel", "core/gecko_animated_mesh"))
                .withUniform("GeckoBones", UniformType.UNIFORM_BUFFER).build();
        // An invalid precompile yields null, which submit records as a failed pipeline.
        return RenderSystem.getDevice().precompilePipeline(pipeline).isValid() ? pipeline : null;
    }

    /**
     * Depth-first walk that lists only bones carrying cubes, in visit order, and that order sets
     * their slot numbers. A non-cuboid bone or nesting deeper than 128 throws, which submit turns
     * into an empty mesh.
     */
    private static void collect(GeoBone bone, List<CuboidGeoBone> bones, int depth) {
        if (depth > 128 || bones.size() > MAX_BONES || !(bone instanceof CuboidGeoBone cuboid))
            throw new IllegalArgumentException("Unsupported cuboid hierarchy");
        if (cuboid.cubes.length != 0)
            bones.add(cuboid);
        for (GeoBone child : bone.children()) collect(child, bones, depth + 1);
    }

    /**
     * Bakes rest geometry into pages of up to 48 bones. Vertices are posed only by each cube's own
     * rotation about its pivot; bone transforms are left to the shader through the slot stored in
     * UV1.
     */
    private static Mesh bake(BakedGeoModel model) {
        var bones = new ArrayList<CuboidGeoBone>();
        for (var root : model.topLevelBones()) collect(root, bones, 0);
        if (bones.size() > MAX_BONES)
            return Mesh.EMPTY;
        var slots = new IdentityHashMap<GeoBone, Slot>();
        var pages = new ArrayList<Page>();
        int count = 0;
        var stack = new PoseStack();
        // One backing store serves every page's builder; each built result is closed right after
        // its upload.
        try (var storage = new ByteBufferBuilder(4096, 1 << 21)) {
            for (int start = 0; start < bones.size(); start += PAGE_BONES) {
                var geometry = new BufferBuilder(storage, VertexFormat.Mode.QUADS, DefaultVertexFormat.ENTITY);
                var quads = new ArrayList<Quad>();
                for (int i = start; i < Math.min(start + PAGE_BONES, bones.size()); i++) {
                    var bone = bones.get(i);
                    // The slot restarts at zero on each page, so bone 50 lands on page 1, slot 2.
                    int slot = i - start;
                    slots.put(bone, new Slot(pages.size(), slot));
                    for (var cube : bone.cubes) {
                        if (cube.quads() == null)
                            continue;
                        stack.pushPose();
                        var pivot = cube.pivot();
                        var rotation = cube.rotation();
                        // The cube's rotation is applied about its pivot, with pivot coordinates
                        // divided by 16.
                        stack.translate(pivot.x / 16, pivot.y / 16, pivot.z / 16);
                        stack.mulPose(new Quaternionf().rotationZYX((float) rotation.z, (float) rotation.y,
                                (float) rotation.x));
                        stack.translate(-pivot.x / 16, -pivot.y / 16, -pivot.z / 16);
                        // Bit mask of flat axes stored with the slot in UV1: 1 if the size is zero
                        // in y or z, 2 if zero in x or z, 4 if zero in x or y; a 4 by 0 by 2 cube
                        // gives 5.
                        int flat = (cube.size().y() == 0 || cube.size().z() == 0 ? 1 : 0)
                                | (cube.size().x() == 0 || cube.size().z() == 0 ? 2 : 0)
                                | (cube.size().x() == 0 || cube.size().y() == 0 ? 4 : 0);
                        for (var quad : cube.quads()) {
                            if (quad == null)
                                continue;
                            // The count spans all pages of one model, so the 8193rd quad aborts
                            // the bake.
                            if (++count > MAX_QUADS)
                                throw new IllegalArgumentException("Animated mesh exceeds its vertex budget");
                            var normal = stack.last().normal().transform(quad.normalVec());
                            var center = new Vector3f();
                            for (var v : quad.vertices()) {
                                var p = stack.last().pose().transformPosition(new Vector3f(
                                        v.posX(), v.posY(), v.posZ()));
                                center.add(p);
                                // The buffer holds white color and light 0; the real tint, light
                                // and overlay arrive with each draw.
                                geometry.addVertex(p.x, p.y, p.z)
                                        .setColor(-1)
                                        .setUv(v.texU(), v.texV()).setUv1(slot, flat).setLight(0)
                                        .setNormal(normal.x, normal.y, normal.z);
                            }
                            // Average of the four transformed corners.
                            quads.add(new Quad(center.x * .25f, center.y * .25f, center.z * .25f, slot));
                        }
                        stack.popPose();
                    }
                }
                // This index count is what draw later passes to drawIndexed.
                try (var rendered = geometry.buildOrThrow()) {
                    var buffer = RenderSystem.getDevice().createBuffer(
                            () -> "Animated entity vertices",
                            GpuBuffer.USAGE_VERTEX, rendered.vertexBuffer());
                    pages.add(new Page(buffer, List.copyOf(quads), rendered.drawState().indexCount()));
                }
            }
        } catch (RuntimeException failure) {
            // Frees buffers already uploaded before the exception leaves, since no Mesh will own
            // them.
            for (var page : pages)
                page.vertices().close();
            throw failure;
        }
        return new Mesh(List.copyOf(pages), slots);
    }

    /**
     * Walks the bone tree, applying each bone's animated transform to the stack, and copies the
     * pose into its slot as 16 column-major floats at slot*16. A hidden bone keeps a zero matrix;
     * hidden children are not visited, so their slots stay zero too. Bones without a slot still
     * pass their transform down.
     */
    private static void sample(
            GeoBone bone, RenderPassInfo<?> pass, PoseStack stack,
            IdentityHashMap<GeoBone, Slot> slots, float[][] matrices) {
        stack.pushPose();
        try {
            RenderUtil.prepMatrixForBoneAndUpdateListeners(stack, bone, pass);
            var snapshot = bone.frameSnapshot;
            var slot = slots.get(bone);
            if (slot != null && (snapshot == null || !snapshot.isHidden()))
                stack.last().pose().get(matrices[slot.page()], slot.slot() * 16);
            if (snapshot == null || !snapshot.areChildrenHidden()) {
                for (var child : bone.children())
                    sample(child, pass, stack, slots, matrices);
            }
        } finally {
            stack.popPose();
        }
    }

    /**
     * Builds a per-draw index buffer ordering quads from far to near. Each quad center is moved by
     * its bone matrix (column-major, so bones[i+12] to bones[i+14] hold the translation) and
     * ranked by squared distance from that space's origin; equal distances keep their original
     * order.
     */
    private static GpuBuffer sortedIndices(Page page, float[] bones) {
        var quads = page.quads();
        var order = new int[quads.size()];
        var distance = new float[order.length];
        for (int q = 0; q < order.length; q++) {
            var c = quads.get(q);
            int i = c.slot() * 16;
            float x = bones[i] * c.x() + bones[i + 4] * c.y() + bones[i + 8] * c.z() + bones[i + 12];
            float y = bones[i + 1] * c.x() + bones[i + 5] * c.y() + bones[i + 9] * c.z() + bones[i + 13];
            float z = bones[i + 2] * c.x() + bones[i + 6] * c.y() + bones[i + 10] * c.z() + bones[i + 14];
            distance[q] = x * x + y * y + z * z;
            order[q] = q;
        }
        IntArrays.quickSort(order, (a, b) -> {
            int r = Float.compare(distance[b], distance[a]);
            return r == 0 ? Integer.compare(a, b) : r;
        });
        // Six shorts per quad for two triangles, so 100 quads need 1200 bytes; the native memory
        // is freed once the GPU buffer exists.
        var indices = MemoryUtil.memAlloc(order.length * VertexFormat.IndexType.SHORT.bytes * 6);
        try {
            for (int q : order) {
                // Each quad owns four consecutive vertices starting at q*4.
                int i = q * 4;
                indices.putShort((short) i).putShort((short) (i + 1)).putShort((short) (i + 2))
                        .putShort((short) (i + 2)).putShort((short) (i + 3)).putShort((short) i);
            }
            return RenderSystem.getDevice().createBuffer(() -> "Animated entity sorted indices",
                    GpuBuffer.USAGE_INDEX, indices.flip());
        } finally {
            MemoryUtil.memFree(indices);
        }
    }

    /**
     * Resolves the private RenderType field once, when submit first touches this class; a missing
     * field fails that class initialization.
     */
    private static final class SetupFields {
        static final Field STATE = field(RenderType.class, "state");

        private static Field field(Class<?> type, String name) {
            try {
                var field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    /**
     * Issues every queued draw for one blend mode. A draw that throws is skipped; its pipeline is
     * logged the first time and marked failed so submit declines it afterwards. The queue is
     * always cleared, and the translucent pass also clears the camera, ending the frame.
     */
    public static void flush(boolean translucent) {
        List<Draw> queue = translucent ? TRANSLUCENT : OPAQUE;
        try {
            for (var draw : queue) {
                try {
                    draw(draw, translucent);
                } catch (RuntimeException failure) {
                    if (FAILED_PIPELINES.add(draw.type().pipeline().getLocation().toString())) {
                        LogUtils.getLogger().warn(
                                "Animated GPU draws will fall back for {}", draw.type(), failure);
                    }
                }
            }
        } finally {
            queue.clear();
            if (translucent)
                activeCamera = null;
        }
    }

    /**
     * Renders one Draw with one render pass per page. The tint goes through the dynamic transform
     * uniform along with the current model-view matrix; the GeckoBones uniform carries that page's
     * matrices plus light and overlay.
     */
    private static void draw(Draw draw, boolean translucent) {
        int color = draw.color();
        // Packed ARGB is split into an RGBA vector, so 0xFF8040C0 gives about 0.50, 0.25, 0.75 and
        // 1.0.
        var matrices = RenderSystem.getDynamicUniforms().writeTransform(
                new Matrix4f(RenderSystem.getModelViewMatrix()),
                new Vector4f(((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f,
                        (color & 255) / 255f, (color >>> 24) / 255f),
                new Vector3f(), new Matrix4f());
        var target = draw.type().outputTarget().getRenderTarget();
        // Override textures take precedence; depth is bound only when the target uses depth.
        var colorView = RenderSystem.outputColorTextureOverride != null
                ? RenderSystem.outputColorTextureOverride
                : target.getColorTextureView();
        var depthView = target.useDepth ? RenderSystem.outputDepthTextureOverride != null
                ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView() : null;
        var textures = draw.setup().getTextures();
        for (int p = 0; p < draw.mesh().pages().size(); p++) {
            var geometry = draw.mesh().pages().get(p);
            try (var memory = MemoryStack.stackPush()) {
                var palette = memory.malloc(UNIFORM_BYTES);
                // Light and overlay are split into their low and high 16-bit halves, so light
                // 0x00F000F0 becomes 240 and 240.
                palette.asFloatBuffer().put(draw.bones()[p])
                        .put(draw.light() & 0xffff).put(draw.light() >>> 16)
                        .put(draw.overlay() & 0xffff).put(draw.overlay() >>> 16);
                var sequential = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
                // Opaque pages share the sequential quad index buffer; translucent pages get a
                // sorted buffer that is closed with the pass.
                var sharedIndices = translucent ? null : sequential.getBuffer(geometry.indexCount());
                try (var bones = RenderSystem.getDevice().createBuffer(
                        () -> "Animated entity bone palette", GpuBuffer.USAGE_UNIFORM, palette);
                     var indices = translucent
                             ? sortedIndices(geometry, draw.bones()[p]) : null;
                     var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                             () -> "Animated entity", colorView, OptionalInt.empty(),
                             depthView, OptionalDouble.empty())) {
                    pass.setPipeline(draw.pipeline());
                    RenderSystem.bindDefaultUniforms(pass);
                    pass.setUniform("DynamicTransforms", matrices);
                    pass.setUniform("GeckoBones", bones.slice());
                    pass.setVertexBuffer(0, geometry.vertices());
                    pass.setIndexBuffer(translucent ? indices : sharedIndices,
                            translucent ? VertexFormat.IndexType.SHORT : sequential.type());
                    // Binds the render type's textures under their sampler names.
                    for (var entry : textures.entrySet()) {
                        pass.bindTexture(entry.getKey(), entry.getValue().textureView(),
                                entry.getValue().sampler());
                    }
                    pass.drawIndexed(0, 0, geometry.indexCount(), 1);
                }
            }
        }
    }
}
