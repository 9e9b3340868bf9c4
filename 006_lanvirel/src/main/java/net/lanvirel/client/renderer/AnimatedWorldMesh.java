/*
 * Draws GeckoLib models from cached GPU vertex buffers and uploads per-bone matrices as a uniform
 * instead of rebuilding the geometry each frame. On every shader registration, all cached buffers
 * and queued draws are dropped, and then an opaque and a translucent shader are loaded unless no
 * entity is enabled or Iris, Oculus or OptiFine is detected. select decides whether a draw
 * qualifies, then fetches or bakes the model's Mesh from an access-ordered cache of at most 24
 * entries. A Capture records bone matrices, and submit queues a Draw next to the BATCH marker
 * type. When the buffer source ends that marker's batch, flush renders each queued Draw page by
 * page, sorting quads back to front for translucent draws, and then empties the queue.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.IntArrays;

import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtils;

@Mod.EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AnimatedWorldMesh {
    /**
     * Bones per page, so Capture allocates 48 * 16 = 768 floats for each page's Bones uniform.
     */
    private static final int PAGE_BONES = 48;
    /**
     * With 48 bones per page, a model may carry at most 192 cube-bearing bones before bake rejects
     * it.
     */
    private static final int MAX_PAGES = 4;
    /**
     * Cache capacity, so baking a 25th model evicts the least recently used mesh.
     */
    private static final int MAX_GEOMETRIES = 24;
    /**
     * Vertex budget for one model across all its pages, which also keeps every per-page index
     * within the range of a short.
     */
    private static final int MAX_VERTICES = 32_768;
    /**
     * Caps the bones visited in the hierarchy, counting bones that have no cubes.
     */
    private static final int MAX_HIERARCHY = 1024;
    /**
     * Read once at class load, and an entry of * enables every entity type.
     */
    private static final Set<String> ENABLED = selectedEntities();
    /**
     * Access order (third argument true) means get moves an entry to the end, so iteration starts
     * at the least recently used mesh.
     */
    private static final LinkedHashMap<BakedGeoModel, Mesh> CACHE = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Draws that have been submitted but not yet rendered; it must be empty before any cached
     * buffer is closed, because these draws reference meshes.
     */
    private static final List<Draw> WAITING = new ArrayList<>();
    private static ShaderInstance shader;
    private static ShaderInstance translucentShader;
    /**
     * Set at registration when a shader-pack mod or OptiFine is present, and it makes available()
     * false.
     */
    private static boolean incompatible;
    private AnimatedWorldMesh() {
    }

    /**
     * The value is a comma-separated list whose entries are trimmed and blanks dropped, and a
     * value of only commas yields an empty set, which turns the feature off in register.
     */
    private static Set<String> selectedEntities() {
        Set<String> result = new HashSet<>();
        for (String key : System.getProperty("geckorenderer.gpuAnimatedMob", "*").split(",")) {
            String name = key.trim();
            if (!name.isEmpty()) {
                result.add(name);
            }
        }
        return Set.copyOf(result);
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        // Queued draws are dropped before their meshes' page buffers are closed, and the cache is
        // emptied so every model is rebaked afterwards.
        WAITING.clear();
        for (Mesh mesh : CACHE.values()) {
            for (Page page : mesh.pages) {
                page.buffer().close();
            }
        }
        CACHE.clear();
        // Nulling both shaders first means that if loading is skipped or fails, select and
        // available() decline the GPU path.
        shader = null;
        translucentShader = null;
        if (ENABLED.isEmpty()) {
            return;
        }
        incompatible = usesIrisEntityBuffers() || hasOptifine();
        if (incompatible) {
            return;
        }
        registerShader(event, false);
        registerShader(event, true);
    }

    /**
     * Keeps the program only if it exposes all four uniforms that flush sets, and otherwise leaves
     * the field null.
     */
    private static void registerShader(RegisterShadersEvent event, boolean translucent) {
        try {
            String path = translucent ? "gecko_animated_translucent" : "gecko_animated_mesh";
            ShaderInstance instance = new ShaderInstance(event.getResourceProvider(), new ResourceLocation("lanvirel", path), DefaultVertexFormat.f_85812_);
            // The shader field is assigned in this callback when the program finishes loading, not
            // at construction.
            event.registerShader(instance, loaded -> {
                if (loaded.m_173348_("Bones") != null && loaded.m_173348_("DrawColor") != null && loaded.m_173348_("DrawLight") != null
                        && loaded.m_173348_("DrawOverlay") != null) {
                    if (translucent) {
                        translucentShader = loaded;
                    } else {
                        shader = loaded;
                    }
                }
            });
        } catch (IOException | RuntimeException failure) {
            // A failure is logged and leaves the field null.
            LogUtils.getLogger().warn("Animated GPU shader unavailable, using the standard renderer", failure);
        }
    }

    /**
     * Probes for OptiFine's config class without initialising it and falls back to the mod list,
     * treating a linkage error as present.
     */
    private static boolean hasOptifine() {
        try {
            Class.forName("net.optifine.Config", false, AnimatedWorldMesh.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return ModList.get().isLoaded("optifine");
        } catch (LinkageError incompatible) {
            return true;
        }
    }

    public static boolean available() {
        return (shader != null || translucentShader != null) && !incompatible;
    }

    /**
     * Evaluated once when the class loads.
     */
    private static final boolean IRIS_ENTITY_BUFFERS = ModList.get().isLoaded("oculus") || ModList.get().isLoaded("iris");

    static boolean usesIrisEntityBuffers() {
        return IRIS_ENTITY_BUFFERS;
    }

    /**
     * Returns the cached Mesh to draw with, or null when this path cannot handle the draw.
     */
    public static Mesh select(BakedGeoModel model, LivingEntity entity, RenderType type, ResourceLocation texture, MultiBufferSource buffers, float alpha) {
        // Requires a finite alpha and the client's main BufferSource itself, because queued draws
        // only render when that source ends the BATCH marker.
        if (!Float.isFinite(alpha) || entity.m_20145_() || !(buffers instanceof MultiBufferSource.BufferSource) || buffers != Minecraft.m_91087_().m_91269_().m_110104_()) {
            return null;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The entity must be the very instance that the current level returns for its id.
        if (level == null || entity.m_9236_() != level || level.m_6815_(entity.m_19879_()) != entity) {
            return null;
        }
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        if (id == null || !(ENABLED.contains(id.toString()) || ENABLED.contains("*"))) {
            return null;
        }
        boolean translucent = type == RenderType.m_110473_(texture);
        // Two cases pass. In the first, the type equals RenderType.m_110473_ for the texture and
        // the translucent shader is loaded. In the second, the opaque shader is loaded, alpha is
        // at least 1 and the type equals RenderType.m_110458_ for the texture. For example, an
        // alpha of 0.5 with the m_110458_ type returns null.
        if (!(translucent ? translucentShader != null : shader != null && !(alpha < 1F) && type == RenderType.m_110458_(texture))) {
            return null;
        }
        Mesh mesh = CACHE.get(model);
        if (mesh == null) {
            // A full cache evicts its least recently used mesh, but only after the queued draws
            // have been rendered, since they may still use its buffers.
            if (CACHE.size() >= MAX_GEOMETRIES) {
                // Evicting needs all queued draws flushed first
                if (!WAITING.isEmpty()) {
                    ((MultiBufferSource.BufferSource) buffers).m_109912_(BATCH);
                }
                // If ending the batch did not empty the queue, eviction is skipped and this draw
                // is declined.
                if (!WAITING.isEmpty()) {
                    return null;
                }
                Iterator<Mesh> iterator = CACHE.values().iterator();
                for (Page page : iterator.next().pages) {
                    page.buffer().close();
                }
                iterator.remove();
            }
            try {
                mesh = bake(model);
            } catch (RuntimeException failure) {
                LogUtils.getLogger().debug("Could not cache animated GPU mesh for {}", id, failure);
                // A failed bake is cached as an empty Mesh so the model is not rebaked on every
                // call, and its empty page list makes select return null.
                mesh = new Mesh(List.of(), new IdentityHashMap<>(), List.of());
            }
            CACHE.put(model, mesh);
        }
        // Translucent draws are allowed only for models whose cube-bearing bones fit in one page,
        // meaning 48 or fewer.
        if (mesh.pages.isEmpty() || translucent && mesh.pages.size() != 1) {
            return null;
        }
        // Checked on every call: any bone with matrix tracking enabled declines the draw.
        for (GeoBone bone : mesh.hierarchy) if (bone.isTrackingMatrices()) {
            return null;
        }
        return mesh;
    }

    /**
     * One baked model holds page buffers of up to 48 bones each, the bone-to-slot map that Capture
     * uses, and the full hierarchy that select checks; CACHE owns it and closes its buffers.
     */
    public static final class Mesh {
        private final List<Page> pages;
        private final IdentityHashMap<GeoBone, Slot> slots;
        private final List<GeoBone> hierarchy;

        private Mesh(List<Page> pages, IdentityHashMap<GeoBone, Slot> slots, List<GeoBone> hierarchy) {
            this.pages = pages;
            this.slots = slots;
            this.hierarchy = hierarchy;
        }
    }

    private record Page(SortableBuffer buffer) {
    }

    private record Slot(int page, int slot) {
    }

    /**
     * poses is the Capture's array held by reference and indexed as [page][slot * 16].
     */
    private record Draw(Mesh mesh, float[][] poses, RenderType type, int light, int overlay, float red,
            float green, float blue, float alpha, boolean translucent) {
    }

    /**
     * The quad center in model space and the slot of its bone, used by translucent depth sorting.
     */
    private record Quad(float x, float y, float z, int slot) {
    }

    /**
     * A depth-first preorder walk puts every bone into hierarchy and only cube-bearing bones into
     * bones, and slot numbers follow that order.
     */
    private static void collect(GeoBone bone, List<GeoBone> bones, List<GeoBone> hierarchy, int depth) {
        if (depth > 128 || hierarchy.size() >= MAX_HIERARCHY) {
            throw new IllegalArgumentException("Model hierarchy too large");
        }
        hierarchy.add(bone);
        if (!bone.getCubes().isEmpty()) {
            bones.add(bone);
        }
        for (GeoBone child : bone.getChildBones()) {
            collect(child, bones, hierarchy, depth + 1);
        }
    }

    /**
     * For example, 100 cube-bearing bones give pages of 48, 48 and 4 bones, and bone 50 lands at
     * page 1, slot 2.
     */
    private static Mesh bake(BakedGeoModel model) {
        ArrayList<GeoBone> bones = new ArrayList<>();
        ArrayList<GeoBone> hierarchy = new ArrayList<>();
        for (GeoBone root : model.topLevelBones()) {
            collect(root, bones, hierarchy, 0);
        }
        if (bones.size() > PAGE_BONES * MAX_PAGES) {
            throw new IllegalArgumentException("Too many model bones");
        }

        ArrayList<Page> pages = new ArrayList<>();
        IdentityHashMap<GeoBone, Slot> slots = new IdentityHashMap<>();
        BufferBuilder builder = new BufferBuilder(4096);
        PoseStack pose = new PoseStack();
        int vertexCount = 0;
        try {
            for (int start = 0; start < bones.size(); start += PAGE_BONES) {
                // Each page starts a fresh quad batch and ends up as its own vertex buffer.
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
                int page = pages.size();

                ArrayList<Quad> centers = new ArrayList<>();
                for (int index = start; index < Math.min(start + PAGE_BONES, bones.size()); index++) {
                    GeoBone bone = bones.get(index);
                    int slot = index - start;
                    slots.put(bone, new Slot(page, slot));
                    for (GeoCube cube : bone.getCubes()) {
                        if (cube.quads() == null) {
                            continue;
                        }
                        // Only the cube's own pivot rotation is baked into the vertices, so the
                        // bone transforms come from the sampled matrices at draw time.
                        pose.m_85836_();
                        RenderUtils.translateToPivotPoint(pose, cube);
                        RenderUtils.rotateMatrixAroundCube(pose, cube);
                        RenderUtils.translateAwayFromPivotPoint(pose, cube);
                        // Bit mask of the axes along which the cube is flat
                        int flat = (cube.size().m_7098_() != 0D && cube.size().m_7094_() != 0D ? 0 : 1)
                                | (cube.size().m_7096_() != 0D && cube.size().m_7094_() != 0D ? 0 : 2)
                                | (cube.size().m_7096_() != 0D && cube.size().m_7098_() != 0D ? 0 : 4);
                        for (GeoQuad quad : cube.quads()) {
                            if (quad == null) {
                                continue;
                            }
                            // The normal is copied before the cube rotation's normal matrix is
                            // applied, so the quad's own normal stays unchanged.
                            Vector3f normal = new Vector3f(quad.normal());
                            pose.m_85850_().m_252943_().transform(normal);
                            float cx = 0F, cy = 0F, cz = 0F;
                            for (GeoVertex vertex : quad.vertices()) {
                                // The count runs across all pages, so 32,768 is the last vertex
                                // accepted.
                                if (++vertexCount > MAX_VERTICES) {
                                    throw new IllegalArgumentException("Animated mesh too large");
                                }
                                Vector4f position = new Vector4f(vertex.position().x(), vertex.position().y(), vertex.position().z(), 1F);
                                pose.m_85850_().m_252922_().transform(position);
                                cx += position.x();
                                cy += position.y();
                                cz += position.z();
                                builder.m_5483_(position.x(), position.y(), position.z())
                                        .m_6122_(255, 255, 255, 255)
                                        .m_7421_(vertex.texU(), vertex.texV())
                                        .m_7122_(slot, flat)
                                        .m_85969_(0)
                                        .m_5601_(normal.x(), normal.y(), normal.z())
                                        .m_5752_();
                            }
                            // Averages the corners with a factor of 0.25, matching the four
                            // vertices of a QUADS-mode quad.
                            centers.add(new Quad(cx * 0.25F, cy * 0.25F, cz * 0.25F, slot));
                        }
                        pose.m_85849_();
                    }
                }
                // A null result means the page produced no vertices, for example when none of its
                // cubes had quads.
                BufferBuilder.RenderedBuffer data = builder.m_231168_();
                if (data == null) {
                    throw new IllegalArgumentException("Empty model mesh page");
                }
                // Centers stay in emission order, so quad q's vertices start at 4 * q, which sort
                // relies on.
                SortableBuffer buffer = new SortableBuffer(List.copyOf(centers));
                // The page is recorded before upload, so the catch block closes it if the upload
                // fails.
                pages.add(new Page(buffer));
                buffer.m_85921_();
                buffer.m_231221_(data);
            }
            return new Mesh(List.copyOf(pages), slots, List.copyOf(hierarchy));
        } catch (RuntimeException failure) {
            for (Page page : pages) {
                page.buffer().close();
            }
            throw failure;
        } finally {
            VertexBuffer.m_85931_();
            builder.m_85729_();
        }
    }

    /**
     * sample copies a bone's current pose matrix into its page slot, and submit queues the filled
     * arrays for the next flush.
     */
    public static final class Capture {
        private final Mesh mesh;
        private final boolean translucent;
        private final float[][] matrices;

        public Capture(Mesh mesh, boolean translucent) {
            this.mesh = mesh;
            this.translucent = translucent;
            // Each page gets a zero-filled array of 768 floats, so the slot of a hidden or
            // never-sampled bone stays all zero.
            matrices = new float[mesh.pages.size()][PAGE_BONES * 16];
        }

        public void sample(GeoBone bone, PoseStack pose) {
            Slot slot = mesh.slots.get(bone);
            if (slot != null && !bone.isHidden()) {
                // Column-major copy at offset slot * 16, so slot 2 fills floats 32 to 47.
                pose.m_85850_().m_252922_().get(matrices[slot.page()], slot.slot() * 16);
            }
        }

        public void submit(RenderType type, MultiBufferSource.BufferSource buffers, int light, int overlay,
                float red, float green, float blue, float alpha) {
            // The draw waits in WAITING until this source ends BATCH, which calls flush.
            buffers.m_6299_(BATCH);
            // matrices is stored by reference, so sampling after submit changes what gets drawn.
            WAITING.add(new Draw(mesh, matrices, type, light, overlay, red, green, blue, alpha, translucent));
        }
    }

    /**
     * A static buffer for one page that can swap in a depth-sorted index buffer for a translucent
     * draw and rebind its original indices afterwards.
     */
    private static final class SortableBuffer extends VertexBuffer {
        private final List<Quad> quads;
        private int sortedIndices, originalIndices;
        private int[] order;
        private float[] distance;
        private ShortBuffer indices;
        private boolean sorted;

        SortableBuffer(List<Quad> quads) {
            super(Usage.STATIC);
            this.quads = quads;
        }

        // Orders quads back to front for translucent drawing
        void sort(float[] matrices) {
            // Allocation happens on the first sort, which is also when the currently bound index
            // buffer is recorded as the one to restore.
            if (order == null) {
                order = new int[quads.size()];
                distance = new float[quads.size()];
                indices = BufferUtils.createShortBuffer(quads.size() * 6);
                originalIndices = GL11C.glGetInteger(GL15C.GL_ELEMENT_ARRAY_BUFFER_BINDING);
                sortedIndices = GL15C.glGenBuffers();
            }
            for (int q = 0; q < quads.size(); q++) {
                Quad center = quads.get(q);
                int i = center.slot * 16;
                // Transforms the center by its slot's column-major matrix, and the squared length
                // is enough for ordering.
                float x = matrices[i] * center.x + matrices[i + 4] * center.y
                        + matrices[i + 8] * center.z + matrices[i + 12];
                float y = matrices[i + 1] * center.x + matrices[i + 5] * center.y
                        + matrices[i + 9] * center.z + matrices[i + 13];
                float z = matrices[i + 2] * center.x + matrices[i + 6] * center.y
                        + matrices[i + 10] * center.z + matrices[i + 14];
                distance[q] = x * x + y * y + z * z;
                order[q] = q;
            }
            // Sorts by descending distance, with ties broken by quad index; for example, distances
            // {4, 9, 4} give the order {1, 0, 2}.
            IntArrays.quickSort(order, (a, b) -> {
                int farther = Float.compare(distance[b], distance[a]);
                return farther == 0 ? Integer.compare(a, b) : farther;
            });
            indices.clear();
            for (int q : order) {
                // Two triangles per quad, (i, i+1, i+2) and (i+2, i+3, i), and the 32,768-vertex
                // cap keeps i + 3 at most 32,767.
                int i = q * 4;
                indices.put((short) i).put((short) (i + 1)).put((short) (i + 2))
                        .put((short) (i + 2)).put((short) (i + 3)).put((short) i);
            }
            // flip limits the upload to exactly six shorts per quad.
            indices.flip();
            GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, sortedIndices);
            GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, indices, GL15C.GL_STREAM_DRAW);
            sorted = true;
        }

        @Override
        public void m_166882_() {
            // While sorted, draws six indices per quad as triangles from the sorted index buffer.
            if (sorted) {
                RenderSystem.drawElements(GL11C.GL_TRIANGLES, quads.size() * 6, GL11C.GL_UNSIGNED_SHORT);
            } else {
                super.m_166882_();
            }
        }

        /**
         * flush calls this in a finally block after each page, and it does nothing when the page
         * was not sorted.
         */
        void restoreOrder() {
            if (!sorted) {
                return;
            }
            GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, originalIndices);
            sorted = false;
        }

        @Override
        public void close() {
            // Zeroing after the delete keeps a second close from deleting the buffer again.
            if (sortedIndices != 0) {
                GL15C.glDeleteBuffers(sortedIndices);
                sortedIndices = 0;
            }
            super.close();
        }
    }

    // Marker render type: ending its batch renders all queued draws
    private static final RenderType BATCH = new RenderType("gecko_animated_mesh", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 256, false, false, () -> {
            }, () -> {
            }) {
        @Override
        public void m_276775_(BufferBuilder builder, VertexSorting sorting) {
            // Any data built under the marker is taken and passed to m_231200_ before the queued
            // draws are rendered.
            BufferBuilder.RenderedBuffer marker = builder.m_231168_();
            if (marker != null) {
                marker.m_231200_();
            }
            AnimatedWorldMesh.flush();
        }
    };

    /**
     * For each draw it sets up the render type, sets the colour, light and overlay uniforms, and
     * then uploads each page's matrices and draws that page.
     */
    private static void flush() {
        try {
            for (Draw draw : WAITING) {
                ShaderInstance program = draw.translucent ? translucentShader : shader;
                if (program == null) {
                    continue;
                }
                draw.type.m_110185_();
                try {
                    program.m_173348_("DrawColor").m_5805_(draw.red, draw.green, draw.blue, draw.alpha);
                    // Packed light and overlay are split into low and high 16 bits; for example,
                    // light 0x00F000F0 gives (240, 240).
                    program.m_173348_("DrawLight").m_142326_(draw.light & 65_535, draw.light >>> 16);
                    program.m_173348_("DrawOverlay").m_142326_(draw.overlay & 65_535, draw.overlay >>> 16);
                    for (int p = 0; p < draw.mesh.pages.size(); p++) {
                        program.m_173348_("Bones").m_5941_(draw.poses[p]);
                        SortableBuffer buffer = draw.mesh.pages.get(p).buffer();
                        buffer.m_85921_();
                        try {
                            if (draw.translucent) {
                                // Sorting binds its own index buffer while the page is bound, and
                                // restoreOrder rebinds the original even if drawing throws.
                                buffer.sort(draw.poses[p]);
                            }
                            buffer.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), program);
                        } finally {
                            buffer.restoreOrder();
                        }
                    }
                } finally {
                    VertexBuffer.m_85931_();
                    draw.type.m_110188_();
                }
            }
        } finally {
            // Clearing in a finally block empties the queue even after a failure, so a bad draw is
            // never retried.
            WAITING.clear();
        }
    }
}
