/*
 * Keeps client-side position trails for entities, grouped by a caller-supplied class, keyed by
 * entity and name, and turns them into flat ribbon or tube meshes drawn around the camera. update
 * and updateTube check and clamp their inputs, create a State when recording starts, and feed
 * endpoint samples into its BladeTrailHistory. meshes snapshots every history in a group at the
 * current time, drops states whose snapshot is empty, and builds geometry that draw emits relative
 * to the camera. All state is static and is cleared whenever the client level object changes, and
 * each public entry point passes through scope first. Totals are capped at 128 groups, 512 states
 * and 4 names per entity.
 */
package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentMap;

import net.lanvirel.extras.MotionDirectionSupport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class PositionTrailSupport {
    private PositionTrailSupport() {}

    /**
     * The owner is held weakly so a trail does not keep its entity alive, and sides is 0 for a
     * flat ribbon or 3 to 16 for a tube.
     */
    private static final class State {
        final WeakReference<Entity> owner;
        final String key;
        final BladeTrailHistory history = new BladeTrailHistory();
        double life, yaw, pitch, head, tail;
        boolean oriented;
        int maximum, color;
        int sides;

        State(Entity owner, String key) {
            this.owner = new WeakReference<>(owner);
            this.key = key;
        }
    }

    private static final class Group {
        /**
         * Weak keys let an entity's name map disappear once the entity is collected, while states
         * keeps the order in which meshes visits trails.
         */
        final ConcurrentMap<Entity, Map<String, State>> owners = new MapMaker().weakKeys().makeMap();
        final ArrayList<State> states = new ArrayList<>();
    }

    private static final Map<Class<?>, Group> GROUPS = new WeakHashMap<>();
    /**
     * The level is held weakly only to notice a change, and count totals states across all groups
     * for the 512 cap.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static int count;

    private static boolean scope() {
        Minecraft mc = Minecraft.m_91087_();
        if (!mc.m_18695_())
            return false;
        ClientLevel level = mc.f_91073_;
        // Any change of level, including to null, drops all groups and resets the count before the
        // null check.
        if (world.get() != level) {
            GROUPS.clear();
            count = 0;
            world = new WeakReference<>(level);
        }
        return level != null;
    }

    /**
     * Adds the partial tick, clamped to 0 to 1 with non-finite values treated as 0, to the level's
     * game time, for example 1200 and 0.25 give 1200.25; it needs a non-null level, which scope
     * has already checked.
     */
    private static double time(float partial) {
        return Minecraft.m_91087_().f_91073_.m_46467_()
                + Math.max(0F, Math.min(1F, Float.isFinite(partial) ? partial : 0F));
    }

    public static void update(Class<?> scope, Entity owner, String key, String direction, double x, double y, double z,
            double yaw, double pitch, double roll, double width, double color, double life, double maximum,
            boolean enabled, float partial) {
        // Head and tail are passed as 0.
        update(scope, owner, key, direction, x, y, z, yaw, pitch, roll, width, color, life, maximum, enabled, partial,
                0, 0);
    }

    public static void update(Class<?> scope, Entity owner, String key, String direction, double x, double y, double z,
            double yaw, double pitch, double roll, double width, double color, double life, double maximum,
            boolean enabled, float partial, double head, double tail) {
        update0(scope, owner, key, direction, x, y, z, yaw, pitch, roll, width, color, life, maximum, enabled, partial,
                head, tail, 0);
    }

    public static void updateTube(Class<?> scope, Entity owner, String key, String direction, double x, double y,
            double z, double yaw, double pitch, double roll, double width, double color, double life, double maximum,
            boolean enabled, float partial, double head, double tail, double sides) {
        // Sides are clamped and then truncated, for example 5.9 gives 5, 2 gives 3 and 20 gives
        // 16, and a non-finite value gives 8.
        update0(scope, owner, key, direction, x, y, z, yaw, pitch, roll, width, color, life, maximum, enabled, partial,
                head, tail,
                Double.isFinite(sides) ? (int) Math.max(3, Math.min(16, sides)) : 8);
    }

    private static void update0(Class<?> scope, Entity owner, String key, String direction, double x, double y,
            double z, double yaw, double pitch, double roll, double width, double color, double life, double maximum,
            boolean enabled, float partial, double head, double tail, int sides) {
        // The 128-character limit is checked before trimming, and owners from another level are
        // ignored.
        if (!scope()
                || scope == null
                || owner == null
                || owner.m_9236_() != Minecraft.m_91087_().f_91073_
                || key == null
                || key.length() > 128
                || !Double.isFinite(color)
                || !Double.isFinite(life)
                || !Double.isFinite(maximum))
            return;
        key = key.trim();
        if (key.isEmpty() || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Double.isFinite(yaw) || !Double.isFinite(pitch) || !Double.isFinite(roll)
                || !Double.isFinite(width))
            return;
        // When record is false an existing state still updates its settings but takes no sample,
        // and no new group or state is created.
        boolean record = enabled && !owner.m_213877_() && width > 0;
        Group group = GROUPS.get(scope);
        if (group == null) {
            if (!record || GROUPS.size() >= 128)
                return;
            group = new Group();
            GROUPS.put(scope, group);
        }
        Map<String, State> named = group.owners.get(owner);
        State state = named == null ? null : named.get(key);
        if (state == null) {
            // A new state is refused when the global count reaches 512 or the entity already has 4
            // named trails.
            if (!record || count >= 512 || named != null && named.size() >= 4)
                return;
            if (named == null) {
                named = new HashMap<>();
                group.owners.put(owner, named);
            }
            state = new State(owner, key);
            named.put(key, state);
            group.states.add(state);
            count++;
        }
        // Switching between flat and tube geometry invalidates the recorded samples.
        if (state.sides == 0 != (sides == 0))
            state.history.clear();
        // A null points result below still leaves this new sides value and any history clear in
        // place.
        state.sides = sides;
        // MOTION takes yaw and pitch from the velocity when its length exceeds 1e-6; when nearly
        // still it reuses the last orientation, or the caller's values if none was stored.
        if ("MOTION".equals(direction)) {
            Vec3 velocity = owner.m_20184_();
            double horizontal = Math.hypot(velocity.f_82479_, velocity.f_82481_);
            if (Double.isFinite(horizontal) && Double.isFinite(velocity.f_82480_)
                    && Math.hypot(horizontal, velocity.f_82480_) > 1.0E-6) {
                yaw = MotionDirectionSupport.value(velocity.f_82479_, velocity.f_82480_,
                        velocity.f_82481_, "YAW");
                pitch = MotionDirectionSupport.value(velocity.f_82479_, velocity.f_82480_,
                        velocity.f_82481_, "PITCH");
            } else if (state.oriented) {
                yaw = state.yaw;
                pitch = state.pitch;
            }
        }
        BladeTrailHistory.V[] points = sides == 0
                ? PositionTrailGeometry.endpoints(x, y, z, yaw, pitch, roll, width)
                : TubeTrailGeometry.endpoints(x, y, z, yaw, pitch, roll, width);
        if (points == null)
            return;
        state.yaw = yaw;
        state.pitch = pitch;
        state.oriented = true;
        // Head and tail are limited to 0 to 8, life to 1 to 40, and maximum to 2 to 128 truncated
        // to an int.
        state.head = Double.isFinite(head) ? Math.max(0, Math.min(8, head)) : 0;
        state.tail = Double.isFinite(tail) ? Math.max(0, Math.min(8, tail)) : 0;
        state.life = Math.max(1, Math.min(40, life));
        state.maximum = (int) Math.max(2, Math.min(128, maximum));
        // Going through long keeps the low 32 bits, so 4294967295.0 becomes -1 rather than
        // saturating at the int maximum.
        state.color = (int) (long) color;
        if (record)
            state.history.sample(time(partial), points, state.life, state.maximum);
    }

    /**
     * The key is trimmed to match how update0 stored it, and an entity whose last trail is removed
     * loses its map entry; the group itself stays.
     */
    public static void clear(Class<?> scope, Entity owner, String key) {
        if (!scope() || owner == null || key == null)
            return;
        Group group = GROUPS.get(scope);
        if (group == null)
            return;
        Map<String, State> named = group.owners.get(owner);
        if (named == null)
            return;
        State state = named.remove(key.trim());
        if (state != null) {
            group.states.remove(state);
            count--;
        }
        if (named.isEmpty())
            group.owners.remove(owner);
    }

    /**
     * Besides building meshes, this is where expired trails are removed, so a scope that is never
     * drawn keeps its states until clear is called or the level changes.
     */
    public static List<PositionTrailGeometry.Mesh> meshes(Class<?> scope, float partial) {
        if (!scope())
            return List.of();
        Group group = GROUPS.get(scope);
        if (group == null)
            return List.of();
        double now = time(partial);
        ArrayList<PositionTrailGeometry.Mesh> result = new ArrayList<>();
        Iterator<State> iterator = group.states.iterator();
        while (iterator.hasNext()) {
            State state = iterator.next();
            List<BladeTrailHistory.Sample> samples = state.history.snapshot(now, state.life, state.maximum);
            // An empty snapshot retires the state; the two-argument remove deletes the map entry
            // only if it still points at this state, so a newer state under the same key survives.
            if (samples.isEmpty()) {
                iterator.remove();
                count--;
                Entity owner = state.owner.get();
                if (owner != null) {
                    Map<String, State> named = group.owners.get(owner);
                    if (named != null) {
                        named.remove(state.key, state);
                        if (named.isEmpty())
                            group.owners.remove(owner);
                    }
                }
                continue;
            }
            PositionTrailGeometry.Mesh mesh = state.sides == 0
                    ? PositionTrailGeometry.mesh(samples, now, state.life, state.color, state.head, state.tail)
                    : TubeTrailGeometry.mesh(samples, now, state.life, state.color, state.head, state.tail, state.sides);
            if (mesh != null)
                result.add(mesh);
        }
        // A group with no states left is removed, so the next update must be recording to create
        // it again.
        if (group.states.isEmpty())
            GROUPS.remove(scope);
        return List.copyOf(result);
    }

    private static final ResourceLocation WHITE =
            new ResourceLocation("minecraft", "textures/misc/white.png");

    /**
     * Vertices are written relative to the camera, so the pose stack need not carry the world
     * translation; each color entry has three coordinates read from xyz at i times 3.
     */
    public static void draw(List<PositionTrailGeometry.Mesh> meshes, PoseStack poses, MultiBufferSource buffers,
            Vec3 camera) {
        if (meshes.isEmpty() || buffers == null)
            return;
        double cx = camera.f_82479_, cy = camera.f_82480_, cz = camera.f_82481_;
        Matrix4f pose = poses.m_85850_().m_252922_();
        // All meshes go into one buffer using the white texture, with UV fixed at its center and a
        // constant upward normal.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(WHITE));
        for (PositionTrailGeometry.Mesh mesh : meshes)
            for (int i = 0; i < mesh.colors().length; i++)
                consumer.m_252986_(pose, (float) (mesh.xyz()[i * 3] - cx), (float) (mesh.xyz()[i * 3 + 1] - cy),
                                (float) (mesh.xyz()[i * 3 + 2] - cz))
                        .m_193479_(mesh.colors()[i])
                        .m_7421_(0.5F, 0.5F)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(15728880)
                        .m_5601_(0, 1, 0)
                        .m_5752_();
    }
}
