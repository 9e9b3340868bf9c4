/*
 * Works out the three rest-pose sizes of a GeckoLib model and answers per-entity queries for them.
 * value asks the entity's renderer, when it implements GeckoRendererBoundsSource, for its bounds,
 * and caches the answer for the level's current game time. model walks the baked bone tree,
 * applying each bone's initial snapshot transform and each cube's rotation, and feeds every quad
 * vertex into ModelBoundsMath.Bounds. Both caches have weak keys, are cleared entirely when they
 * reach 512 entries, and are emptied when the client level changes or is null.
 */
package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.state.BoneSnapshot;

/** Caches default model bounds per baked model and per entity per game tick. */
public final class ModelBoundsSupport {
    private ModelBoundsSupport() {}
    /**
     * Guava weak keys compare by identity, so each baked model instance gets its own entry, and
     * unreferenced models can be collected.
     */
    private static final ConcurrentMap<Object, double[]> MODELS = new MapMaker().weakKeys().makeMap();
    private record Entry(long tick, double[] size) {}
    private static final ConcurrentMap<Entity, Entry> ENTITIES = new MapMaker().weakKeys().makeMap();
    /**
     * Holds the last level that was seen, so that a change of level wipes both caches.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);

    public static double value(Entity entity, String axes) {
        Minecraft mc = Minecraft.m_91087_();
        // When m_18695_ is false, 0 is returned and the caches are left untouched.
        if (!mc.m_18695_()) return 0;
        ClientLevel level = mc.f_91073_;
        if (level == null) { ENTITIES.clear(); MODELS.clear(); world.clear(); return 0; }
        if (world.get() != level) { ENTITIES.clear(); MODELS.clear(); world = new WeakReference<>(level); }
        if (entity == null || entity.m_213877_() || entity.m_9236_() != level) return 0;
        long tick = level.m_46467_();
        Entry cached = ENTITIES.get(entity);
        // A cache hit needs the same game time; ModelBoundsMath.select then picks from the three
        // sizes according to axes.
        if (cached != null && cached.tick() == tick) return ModelBoundsMath.select(cached.size(), axes);
        double[] size = new double[3];
        try {
            Object renderer = mc.m_91290_().m_114382_(entity);
            if (renderer instanceof GeckoRendererBoundsSource source) size = source.geckoRendererDefaultBounds(entity);
        } catch (RuntimeException ignored) {}
        // A null or wrong-length answer is replaced with zeros, so select always receives three
        // values.
        if (size == null || size.length != 3) size = new double[3];
        if (ENTITIES.size() >= 512) ENTITIES.clear();
        ENTITIES.put(entity, new Entry(tick, size));
        return ModelBoundsMath.select(size, axes);
    }

    public static double[] scaled(double[] bounds, double x, double y, double z) {
        // A non-finite factor yields zeros; absolute values keep sizes non-negative, so {1, 2,
        // 0.5} scaled by -1.7 gives {1.7, 3.4, 0.85}.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return new double[3];
        return new double[]{bounds[0] * Math.abs(x), bounds[1] * Math.abs(y), bounds[2] * Math.abs(z)};
    }

    public static double[] model(BakedGeoModel model) {
        double[] cached = MODELS.get(model);
        if (cached != null) return cached;
        ModelBoundsMath.Bounds bounds = new ModelBoundsMath.Bounds();
        for (GeoBone bone : model.topLevelBones()) walk(bone, new ModelBoundsMath.Frame(), bounds, 0);
        double[] size = bounds.result();
        if (MODELS.size() >= 512) MODELS.clear();
        MODELS.put(model, size);
        return size;
    }

    private static void walk(GeoBone bone, ModelBoundsMath.Frame parent,
                             ModelBoundsMath.Bounds bounds, int depth) {
        if (!bounds.enter(depth)) return;
        ModelBoundsMath.Frame frame = new ModelBoundsMath.Frame(parent);
        BoneSnapshot initial = bone.getInitialSnapshot();
        // A bone with no initial snapshot marks the whole result invalid, and its subtree is not
        // walked.
        if (initial == null) { bounds.invalid = true; return; }
        // GeckoLib positions are in sixteenths of a block, so pivots and offsets are divided by
        // 16.
        double px = bone.getPivotX() / 16d, py = bone.getPivotY() / 16d, pz = bone.getPivotZ() / 16d;
        // The x offset is negated while y and z are not; the order offset, pivot, rotate, scale,
        // unpivot mirrors how the bone is drawn.
        frame.translate(-initial.getOffsetX() / 16d, initial.getOffsetY() / 16d, initial.getOffsetZ() / 16d)
                .translate(px, py, pz).rotate(initial.getRotX(), initial.getRotY(), initial.getRotZ())
                .scale(initial.getScaleX(), initial.getScaleY(), initial.getScaleZ())
                .translate(-px, -py, -pz);
        // Bones named hitbox or tag_name add no cubes, but their children are still walked.
        if (!bone.getName().equals("hitbox") && !bone.getName().equals("tag_name")) for (GeoCube cube : bone.getCubes()) {
            ModelBoundsMath.Frame cube_frame = new ModelBoundsMath.Frame(frame);
            Vec3 pivot = cube.pivot(), rotation = cube.rotation();
            cube_frame.translate(pivot.m_7096_() / 16d, pivot.m_7098_() / 16d, pivot.m_7094_() / 16d)
                    .rotate(rotation.m_7096_(), rotation.m_7098_(), rotation.m_7094_())
                    .translate(-pivot.m_7096_() / 16d, -pivot.m_7098_() / 16d, -pivot.m_7094_() / 16d);
            // A null quad list or a null quad is skipped instead of failing the whole model.
            if (cube.quads() != null) for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                for (GeoVertex vertex : quad.vertices())
                    bounds.point(cube_frame, vertex.position().x(), vertex.position().y(), vertex.position().z());
            }
        }
        // Children start from this bone's frame, so parent transforms build up down the tree.
        for (GeoBone child : bone.getChildBones()) walk(child, frame, bounds, depth + 1);
    }
}
