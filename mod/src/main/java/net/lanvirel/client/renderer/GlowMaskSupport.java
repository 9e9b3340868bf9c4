/*
 * Skips GeckoLib cubes whose texture area holds no non-transparent pixel, and draws the rest. Each
 * texture's PNG is decoded once into a summed-area table of opaque pixels. These tables sit in a
 * small access-ordered cache that is cleared whenever the resource manager changes or reloads, and
 * each table also remembers per-cube answers. submit queues custom geometry that walks the bone
 * tree through tree, and bone sends every cube through visible before drawing it. Whenever a mask
 * or UV range is unavailable or out of bounds, the answer is visible, so doubt never hides
 * geometry.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedInputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class GlowMaskSupport {
  /**
   * Upper bound on the total summed-area cells held across all cached masks. A 1024x1024 texture
   * needs 1025 * 1025 = 1,050,625 cells, so at most three such masks fit at once, since four would
   * be 4,202,500.
   */
  private static final int CELL_LIMIT = 4_194_304;

  private GlowMaskSupport() {
  }

  // sum is a summed-area table of non-transparent pixels, (w + 1) * (h + 1) cells; null when unknown
  private record Mask(int w, int h, int[] sum, ConcurrentMap<Object, Boolean> cubes) {
    /**
     * Every new mask gets its own map of per-cube results. MapMaker weak keys compare by identity,
     * so entries follow cube objects and can be dropped once a cube is collected.
     */
    Mask(int w, int h, int[] sum) {
      this(w, h, sum, new MapMaker().weakKeys().makeMap());
    }
  }

  /**
   * Shared marker for textures with no usable mask; its null sum makes visible draw every cube,
   * and it adds no cells to the budget.
   */
  private static final Mask UNKNOWN = new Mask(0, 0, null);
  /**
   * Access-ordered, so iteration starts at the least recently used texture, which is what both
   * eviction paths remove first.
   */
  private static final LinkedHashMap<Identifier, Mask> MASKS = new LinkedHashMap<>(16, 0.75f, true);
  /**
   * Running total of sum-array lengths held in MASKS, kept in step by each put and eviction.
   */
  private static int cells;
  /**
   * Resource manager the cache was built against, compared by identity on every lookup.
   */
  private static Object manager;

  /**
   * Clears the masks and the cell count together so the budget matches the now-empty cache.
   */
  private static void reset() {
    MASKS.clear();
    cells = 0;
  }

  private static Mask mask(Identifier texture) {
    Minecraft mc = Minecraft.getInstance();
    ResourceManager resources = mc.getResourceManager();
    // A different resource manager invalidates all masks. The reload listener is registered once
    // per manager and queues reset through mc.execute, so clearing happens on the client thread
    // that reads the cache.
    if (manager != resources) {
      reset();
      manager = resources;
      if (resources instanceof ReloadableResourceManager reloadable)
        reloadable.registerReloadListener((ResourceManagerReloadListener) manager -> mc.execute(GlowMaskSupport::reset));
    }
    // Dynamic textures get UNKNOWN without caching, since their pixels need not match the resource
    // file.
    if (mc.getTextureManager().getTexture(texture) instanceof DynamicTexture)
      return UNKNOWN;
    Mask cached = MASKS.get(texture);
    if (cached != null)
      return cached;

    Mask result = UNKNOWN;
    try {
      Optional<Resource> resource = resources.getResource(texture);
      if (resource.isPresent()) {
        try (BufferedInputStream stream = new BufferedInputStream(resource.get().open())) {
          // peek at the PNG signature and IHDR size before decoding
          stream.mark(32);
          byte[] header = stream.readNBytes(24);
          // mark(32) covers the 24 bytes just read, so reset rewinds to the start and
          // NativeImage.read still sees the whole PNG.
          stream.reset();
          // A short stream or a missing signature is stored as UNKNOWN through rememberUnknown,
          // returning before the budgeted eviction below.
          if (header.length != 24 || header[0] != (byte) 0x89 || header[1] != 'P' || header[2] != 'N'
              || header[3] != 'G')
            return rememberUnknown(texture);
          // IHDR width and height are the big-endian ints at offsets 16 and 20, matching
          // ByteBuffer's default order, so oversized images are rejected before any pixel memory
          // is allocated.
          int pw = ByteBuffer.wrap(header, 16, 4).getInt();
          int ph = ByteBuffer.wrap(header, 20, 4).getInt();
          if (pw <= 0 || ph <= 0 || pw > 1024 || ph > 1024)
            return rememberUnknown(texture);
          try (NativeImage image = NativeImage.read(stream)) {
            int w = image.getWidth();
            int h = image.getHeight();
            // The decoded size is checked again because it, not the header, sizes the table.
            if (w > 0 && h > 0 && w <= 1024 && h <= 1024) {
              int[] sum = new int[(w + 1) * (h + 1)];
              for (int y = 0; y < h; y++) {
                int row = 0;
                for (int x = 0; x < w; x++) {
                  if ((image.getPixel(x, y) >>> 24) != 0)
                    row++;
                  // row counts opaque pixels (nonzero top byte) in row y up to x, and each cell
                  // adds the cell above; the first row and column stay zero. A 2x2 image with only
                  // (1,0) opaque gives rows [0,0,1] and [0,0,1] after the zero row.
                  sum[(y + 1) * (w + 1) + x + 1] = sum[y * (w + 1) + x + 1] + row;
                }
              }
              result = new Mask(w, h, sum);
            }
          }
        }
      }
    } catch (Exception ignored) {
    }

    // Failures arrive here as UNKNOWN with zero cells, so they take an entry but no budget.
    int added = result.sum() == null ? 0 : result.sum().length;
    // Evicts least recently used masks until the new entry fits under the 64-entry cap and the
    // cell budget, or the cache is empty.
    while (!MASKS.isEmpty() && (MASKS.size() >= 64 || cells + added > CELL_LIMIT)) {
      Iterator<Mask> it = MASKS.values().iterator();
      Mask old = it.next();
      it.remove();
      cells -= old.sum() == null ? 0 : old.sum().length;
    }
    MASKS.put(texture, result);
    cells += added;
    return result;
  }

  /**
   * Evicts at most one entry, and only at the 64-entry cap, because UNKNOWN adds no cells.
   */
  private static Mask rememberUnknown(Identifier texture) {
    if (MASKS.size() >= 64) {
      Iterator<Mask> it = MASKS.values().iterator();
      Mask old = it.next();
      it.remove();
      cells -= old.sum() == null ? 0 : old.sum().length;
    }
    MASKS.put(texture, UNKNOWN);
    return UNKNOWN;
  }

  /**
   * Answers true unless every face maps onto fully transparent pixels. Calls from other threads,
   * null inputs and UNKNOWN masks all get true without touching the per-cube cache.
   */
  public static boolean visible(GeoCube cube, Identifier texture) {
    if (cube == null || texture == null || !Minecraft.getInstance().isSameThread())
      return true;
    Mask m = mask(texture);
    if (m.sum() == null)
      return true;
    Boolean cached = m.cubes().get(cube);
    if (cached != null)
      return cached;
    // Past 8192 remembered cubes per mask, new cubes get true without being stored, which bounds
    // the map.
    if (m.cubes().size() >= 8192)
      return true;

    boolean visible = false;
    GeoQuad[] quads = cube.quads();
    if (quads == null)
      return true;
    // Each quad's UV bounding box is tested, and the first quad covering an opaque pixel marks the
    // cube visible. A cube with an empty quad array or only null quads is stored as not visible.
    for (GeoQuad quad : quads) {
      if (quad == null)
        continue;
      float u0 = Float.POSITIVE_INFINITY;
      float v0 = u0;
      float u1 = Float.NEGATIVE_INFINITY;
      float v1 = u1;
      for (GeoVertex vertex : quad.vertices()) {
        float u = vertex.texU();
        float v = vertex.texV();
        // A UV outside 0..1 or not finite cannot be mapped to a pixel, so the cube is drawn and
        // this answer is not cached.
        if (!Float.isFinite(u) || !Float.isFinite(v) || u < 0 || v < 0 || u > 1 || v > 1)
          return true;
        u0 = Math.min(u0, u);
        v0 = Math.min(v0, v);
        u1 = Math.max(u1, u);
        v1 = Math.max(v1, v);
      }
      if (rectangle(m.sum(), m.w(), m.h(), u0, v0, u1, v1)) {
        visible = true;
        break;
      }
    }
    m.cubes().put(cube, visible);
    return visible;
  }

  /**
   * Counts opaque pixels under a UV rectangle with four table lookups. sum[Y*(w+1)+X] counts rows
   * below Y and columns below X, so the expression covers columns x0..x1-1 and rows y0..y1-1.
   */
  public static boolean rectangle(int[] sum, int w, int h, float u0, float v0, float u1, float v1) {
    if (!Float.isFinite(u0) || !Float.isFinite(v0) || !Float.isFinite(u1) || !Float.isFinite(v1))
      return true;
    // A rectangle within one pixel of any edge answers true; with w = 64 that means u0 below 1/64
    // or u1 above 63/64.
    if (u0 < 1f / w || v0 < 1f / h || u1 > 1f - 1f / w || v1 > 1f - 1f / h)
      return true;
    // widen by one pixel on each side to tolerate filtering at the edges
    int x0 = Math.max(0, (int) Math.floor(u0 * w) - 1);
    int y0 = Math.max(0, (int) Math.floor(v0 * h) - 1);
    // For w = 64, u0 = 0.25 and u1 = 0.375 give x0 = 16 - 1 = 15 and x1 = 24 + 1 = 25, so columns
    // 15 to 24 are counted.
    int x1 = Math.min(w, (int) Math.ceil(u1 * w) + 1);
    int y1 = Math.min(h, (int) Math.ceil(v1 * h) + 1);
    // An empty range after clamping answers true rather than reporting nothing opaque.
    if (x0 >= x1 || y0 >= y1)
      return true;
    int stride = w + 1;
    return sum[y1 * stride + x1] - sum[y0 * stride + x1] - sum[y1 * stride + x0] + sum[y0 * stride + x0] > 0;
  }

  /**
   * Overload that never tries CubeGeometrySupport and draws each visible cube with cube.render.
   */
  public static void bone(RenderPassInfo<?> pass, GeoBone bone, PoseStack stack, VertexConsumer vertices,
      Identifier texture, int light, int overlay, int color) {
    bone(pass, bone, stack, vertices, texture, light, overlay, color, false);
  }

  /**
   * Draws a bone's own cubes, skipping those visible rejects, and restores the pose stack after
   * each cube even if drawing throws. With cache set, CubeGeometrySupport.render is tried first,
   * and cube.render runs only when it returns false. Other bone types are drawn through their own
   * render with no culling.
   */
  public static void bone(RenderPassInfo<?> pass, GeoBone bone, PoseStack stack, VertexConsumer vertices,
      Identifier texture, int light, int overlay, int color, boolean cache) {
    if (bone instanceof CuboidGeoBone cuboid) {
      // A hidden snapshot skips only this bone's cubes; whether its children draw is decided in
      // tree.
      if (bone.frameSnapshot != null && bone.frameSnapshot.isHidden())
        return;
      for (GeoCube cube : cuboid.cubes) {
        if (!visible(cube, texture))
          continue;
        stack.pushPose();
        try {
          if (!cache || !CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
            cube.render(stack, vertices, light, overlay, color);
        } finally {
          stack.popPose();
        }
      }
    } else {
      bone.render(pass, stack, vertices, light, overlay, color);
    }
  }

  public static void submit(RenderPassInfo<?> pass, OrderedSubmitNodeCollector tasks, RenderType type,
      Identifier texture) {
    submit(pass, tasks, type, texture, false);
  }

  /**
   * Reads light, overlay and color from the pass when submit is called, then queues one
   * custom-geometry node. Its callback loads the supplied pose into the pass's pose stack and
   * walks every top-level bone inside renderPosed.
   */
  public static void submit(RenderPassInfo<?> pass, OrderedSubmitNodeCollector tasks, RenderType type,
      Identifier texture, boolean cache) {
    int light = pass.packedLight();
    int overlay = pass.packedOverlay();
    int color = pass.renderColor();
    tasks.submitCustomGeometry(pass.poseStack(), type, (pose, vertices) -> {
      PoseStack stack = pass.poseStack();
      stack.pushPose();
      try {
        // Overwrites the freshly pushed top entry so bone transforms compose onto the pose handed
        // to the callback; the popPose in finally restores the stack.
        stack.last().set(pose);
        pass.renderPosed(() -> {
          for (GeoBone bone : pass.model().topLevelBones())
            tree(pass, bone, stack, vertices, texture, light, overlay, color, cache);
        });
      } finally {
        stack.popPose();
      }
    });
  }

  /**
   * Depth-first walk. The bone's transform is applied before it draws and stays on the stack for
   * its children, then is popped in finally so each sibling subtree starts from the parent's pose.
   * Children are skipped when the snapshot marks them hidden.
   */
  private static void tree(RenderPassInfo<?> pass, GeoBone bone, PoseStack stack, VertexConsumer vertices,
      Identifier texture, int light, int overlay, int color, boolean cache) {
    stack.pushPose();
    try {
      RenderUtil.prepMatrixForBoneAndUpdateListeners(stack, bone, pass);
      bone(pass, bone, stack, vertices, texture, light, overlay, color, cache);
      if (bone.frameSnapshot == null || !bone.frameSnapshot.areChildrenHidden()) {
        for (GeoBone child : bone.children())
          tree(pass, child, stack, vertices, texture, light, overlay, color, cache);
      }
    } finally {
      stack.popPose();
    }
  }
}
