/*
 * Draws a procedural star sky: ceiling fills a fixed cube around the camera with one color, and
 * layer draws a rotating, twinkling star field. Star fields are baked into vertex buffers once per
 * distinct key of seed, star count, rounded size, distribution and ceiling flag. They are kept in
 * a small least-recently-used cache whose evicted buffers are closed. Each field is split into
 * four meshes that fade on separate phases. Both draw paths wrap their GL changes in a DrawState,
 * so cull, depth write, blend and shader color are put back afterwards.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public final class ProceduralSky {
    /**
     * Upper bound on cached star fields; baking a ninth distinct key first closes and drops the
     * least recently used one.
     */
    private static final int MAX_FIELDS = 8;
    /**
     * Meshes per field; stars are dealt round-robin into them so each group twinkles on its own
     * phase.
     */
    private static final int GROUPS = 4;
    /**
     * Half-width of the ceiling cube and radius of the star sphere, in the pose matrix's units.
     */
    private static final float RADIUS = 24.0F;
    /**
     * Access-ordered (third constructor argument true), so each get moves its key to the end and
     * iteration starts at the least recently used field.
     */
    private static final LinkedHashMap<Key, VertexBuffer[]> FIELDS = new LinkedHashMap<>(8, 0.75F, true);
    /**
     * Built on the first ceiling call and reused on every later one.
     */
    private static VertexBuffer enclosure;

    private ProceduralSky() {
    }

    /**
     * Fills every direction with the packed ARGB color by drawing a white, fully opaque cube
     * tinted through the shader color.
     */
    public static void ceiling(Matrix4f pose, Matrix4f projection, int color) {
        if (enclosure == null) {
            BufferBuilder builder = new BufferBuilder(1024);
            builder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            // Each number picks a cube corner by its bits: bit 0 sets x, bit 1 sets y and bit 2
            // sets z to -RADIUS or +RADIUS; corner 5 is (+24, -24, +24).
            int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1},
                {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
            for (int[] face : faces) {
                for (int corner : face) {
                    point(builder,
                        (corner & 1) == 0 ? -RADIUS : RADIUS,
                        (corner & 2) == 0 ? -RADIUS : RADIUS,
                        (corner & 4) == 0 ? -RADIUS : RADIUS,
                        255);
                }
            }
            enclosure = upload(builder);
        }
        ShaderInstance shader = GameRenderer.getPositionColorShader();
        if (shader == null) {
            return;
        }
        try (DrawState state = new DrawState()) {
            // Disabled only after DrawState has captured the prior blend state, so close turns
            // blend back on if it was on.
            RenderSystem.disableBlend();
            tint(color, 1.0F);
            enclosure.bind();
            enclosure.drawWithShader(pose, projection, shader);
        }
    }

    /**
     * Skips drawing when tick or count is not finite, count is below one, or the color's alpha
     * byte is zero.
     */
    public static void layer(Matrix4f pose, Matrix4f projection, double tick,
        double layerSeed, double count, double size, int color, double rotateSpeed,
        double twinkle, String distribution, String blend, boolean ceiling) {
        if (!Double.isFinite(tick) || !Double.isFinite(count)
            || count < 1.0 || color >>> 24 == 0) {
            return;
        }
        int stars = (int) Math.min(12_000.0, count);
        // Clamps size to 0.02..4 and rounds to hundredths so close sizes share one cached field;
        // 0.374 becomes 0.37.
        float starSize = Math.round(Math.max(0.02, Math.min(4.0, size)) * 100.0) / 100.0F;
        if (!Double.isFinite(size) || !Double.isFinite(rotateSpeed) || !Double.isFinite(twinkle)) {
            return;
        }
        ShaderInstance shader = GameRenderer.getPositionColorShader();
        if (shader == null) {
            return;
        }
        // The seed is truncated to a long, so 3.9 and 3 give the same field.
        Key key = new Key((long) layerSeed, stars, starSize, distribution, ceiling);
        VertexBuffer[] meshes = FIELDS.get(key);
        if (meshes == null) {
            if (FIELDS.size() >= MAX_FIELDS) {
                Iterator<Map.Entry<Key, VertexBuffer[]>> oldest = FIELDS.entrySet().iterator();
                // The iterator's first entry is the least recently used field; its buffers are
                // closed before the entry is removed.
                for (VertexBuffer stale : oldest.next().getValue()) {
                    if (stale != null) {
                        stale.close();
                    }
                }
                oldest.remove();
            }
            meshes = bake(key);
            FIELDS.put(key, meshes);
        }

        // Turns the stars around the vertical axis by tick × rotateSpeed / 20 degrees, wrapped by
        // %; tick 400 at speed 1.5 gives 30 degrees.
        Matrix4f starPose = new Matrix4f(pose).rotate(Axis.YP.rotationDegrees(
            (float) (tick * rotateSpeed / 20.0 % 360.0)));
        double twinkleAmount = Math.max(0.0, Math.min(1.0, twinkle));
        try (DrawState state = new DrawState()) {
            RenderSystem.enableBlend();
            // ADD and DARKEN select fixed separate blend factors; any other name uses the default
            // blend function.
            switch (blend) {
                case "ADD" -> RenderSystem.blendFuncSeparate(770, 1, 0, 1);
                case "DARKEN" -> RenderSystem.blendFuncSeparate(0, 771, 0, 1);
                default -> RenderSystem.defaultBlendFunc();
            }
            for (int group = 0; group < GROUPS; group++) {
                VertexBuffer mesh = meshes[group];
                // A group is null when none of its stars survived baking.
                if (mesh == null) {
                    continue;
                }
                // phase runs 0..1 with a per-group frequency and offset, e.g. group 2 uses 0.104
                // per tick and offset 3.236, so groups do not pulse together. With twinkle 1 a
                // group fades fully out at phase 1; with twinkle 0 opacity stays at 1.
                double phase = 0.5 + 0.5 * Math.sin(
                    tick * (0.08 + group * 0.012) + group * 1.618);
                tint(color, (float) (1.0 - twinkleAmount * phase));
                mesh.bind();
                mesh.drawWithShader(starPose, projection, shader);
            }
        }
    }

    /**
     * One Random seeded from the key is drawn from across all groups in order, so the same key
     * always yields the same stars. Star i goes to group i mod GROUPS; count 10 deals 3, 3, 2 and
     * 2.
     */
    private static VertexBuffer[] bake(Key key) {
        Random random = new Random(key.seed());
        VertexBuffer[] meshes = new VertexBuffer[GROUPS];
        BufferBuilder builder = new BufferBuilder(1 << 14);
        float angularSize = key.size();
        for (int group = 0; group < GROUPS; group++) {
            builder.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            int vertices = 0;
            for (int i = group; i < key.count(); i += GROUPS) {
                // Uniform theta with uniform y spreads points evenly over the sphere.
                double theta = random.nextDouble() * Math.PI * 2.0;
                double y = random.nextDouble() * 2.0 - 1.0;
                if ("BAND".equals(key.distribution())) {
                    // BAND replaces y with a wave around the sphere plus a small spread, keeping
                    // |y| at most 0.58.
                    y = 0.40 * Math.sin(theta * 2.0) + 0.18 * y * Math.abs(y);
                } else if ("CLOUDS".equals(key.distribution())) {
                    // CLOUDS keeps a star with a probability between 0.19 and 0.87 by position, so
                    // fewer than count stars are built; rejected stars still used up their random
                    // numbers.
                    double cloud = 0.53
                        + 0.34 * Math.sin(theta * 4.0 + y * 8.0);
                    if (random.nextDouble() > cloud) {
                        continue;
                    }
                }
                // With the ceiling flag, stars fade in from y = 0.16 to about y = 0.49; y = 0.3
                // gives 0.42, and anything at or below 0.16 is skipped.
                double horizon = key.ceiling() ? Math.max(0.0, Math.min(1.0, (y - 0.16) * 3.0)) : 1.0;
                if (horizon <= 0.0) {
                    continue;
                }
                // Horizontal distance from the axis on the unit sphere, so (radius cos theta, y,
                // radius sin theta) lies on it before scaling.
                double radius = Math.sqrt(1.0 - y * y);
                float x = (float) (RADIUS * radius * Math.cos(theta));
                float z = (float) (RADIUS * radius * Math.sin(theta));
                float py = (float) (RADIUS * y);
                // Turns the angular size in degrees into a length on the sphere, scaled by a
                // random 0.25..1 so stars vary.
                float sizeRadians = (float) (RADIUS * Math.toRadians(angularSize) * (0.25 + random.nextDouble() * 0.75));
                // a runs along the horizontal tangent and u along the meridian; both are
                // perpendicular to the star's position, so the star lies flat on the sphere.
                float ax = (float) (-Math.sin(theta) * sizeRadians);
                float az = (float) (Math.cos(theta) * sizeRadians);
                float ux = (float) (-y * Math.cos(theta) * sizeRadians);
                float uz = (float) (-y * Math.sin(theta) * sizeRadians);
                float uy = (float) (radius * sizeRadians);
                // Center alpha is 55..255 before the horizon fade.
                int alpha = (int) (horizon * (55 + random.nextInt(201)));
                // Four triangles fan from the center to tips at a, u, -a and -u, forming a diamond
                // that fades from its center to transparent edges.
                triangle(builder, x, py, z, alpha, ax, 0.0F, az, ux, uy, uz);
                triangle(builder, x, py, z, alpha, ux, uy, uz, -ax, 0.0F, -az);
                triangle(builder, x, py, z, alpha, -ax, 0.0F, -az, -ux, -uy, -uz);
                triangle(builder, x, py, z, alpha, -ux, -uy, -uz, ax, 0.0F, az);
                // Counts stars written, not vertices; zero means the group is empty.
                vertices++;
            }
            if (vertices != 0) {
                meshes[group] = upload(builder);
            } else {
                // Closes the empty batch without uploading, leaving meshes[group] null.
                builder.endOrDiscardIfEmpty();
            }
        }
        return meshes;
    }

    private static void triangle(BufferBuilder builder, float x, float y, float z, int alpha,
        float ax, float ay, float az, float bx, float by, float bz) {
        point(builder, x, y, z, alpha);
        point(builder, x + ax, y + ay, z + az, 0);
        point(builder, x + bx, y + by, z + bz, 0);
    }

    private static void point(BufferBuilder builder, float x, float y, float z, int alpha) {
        // Vertices are white; the color comes from the shader color set by tint.
        builder.vertex(x, y, z).color(255, 255, 255, alpha).endVertex();
    }

    /**
     * Finishes the builder's current batch into a new static buffer, unbinding even if upload
     * throws.
     */
    private static VertexBuffer upload(BufferBuilder builder) {
        VertexBuffer mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
        mesh.bind();
        try {
            mesh.upload(builder.end());
        } finally {
            VertexBuffer.unbind();
        }
        return mesh;
    }

    /**
     * Unpacks ARGB and multiplies alpha by opacity; 0x80FFFFFF at opacity 0.5 gives alpha about
     * 0.25.
     */
    private static void tint(int color, float opacity) {
        RenderSystem.setShaderColor(
            ((color >> 16) & 255) / 255.0F,
            ((color >> 8) & 255) / 255.0F,
            (color & 255) / 255.0F,
            (color >>> 24) / 255.0F * opacity);
    }

    /**
     * Record equality lets equal parameter sets share one baked field.
     */
    private record Key(long seed, int count, float size, String distribution, boolean ceiling) {
    }

    // Captures the GL state touched while drawing and restores it on close.
    private static final class DrawState implements AutoCloseable {
        /**
         * Field initializers run before the constructor body, so these record the state from
         * before the cull and depth-write changes.
         */
        private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        private final boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        private final int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        private final int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        private final int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        private final int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        private final float[] color = RenderSystem.getShaderColor().clone();

        DrawState() {
            // Both faces draw and nothing drawn here writes depth.
            RenderSystem.disableCull();
            RenderSystem.depthMask(false);
        }

        @Override
        public void close() {
            // Unbinds the buffer, then restores color, blend factors, blend, cull and depth mask
            // as captured.
            VertexBuffer.unbind();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            RenderSystem.depthMask(depthWrite);
        }
    }
}
