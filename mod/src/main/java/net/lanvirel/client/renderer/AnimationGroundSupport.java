/*
 * Bends the hip and knee bones of registered leg chains on the client so that each foot tip rests
 * on a block top face under it or near it. define stores chains per entity in a weak cache. Each
 * rendered frame, applyInternal samples the bone frames. Once per game tick it probes the level
 * with surfaceHeight, chooses a plant, a nearest rescue point or a fallback, and smooths a
 * per-foot height and inward offset. Every frame it then runs the two-bone solve in solveTarget,
 * rate-limits the result with interpolate and installs the hip and knee angles as a pose layer
 * under OWNER. All entry points first check valid(), which requires the client thread and drops
 * the cache when the level changes.
 */
package net.lanvirel.client.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationPoint;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Client-side foot grounding: bends the hip and knee bones of defined leg chains so the feet rest on nearby block surfaces. */
public final class AnimationGroundSupport {
    /**
     * Static helpers only; no instances.
     */
    private AnimationGroundSupport() {}

    /**
     * Default height clamp and probe spans, in blocks. Inside applyInternal, locals with these
     * same names hold the clamped argument values instead.
     */
    static final double MAX_HEIGHT_CORRECTION = 4.0;
    static final double PROBE_ABOVE = 2.0;
    static final double PROBE_BELOW = 6.0;
    /**
     * Fraction of the remaining gap closed per tick. For example, moving from 0 toward 1 gives
     * 0.35, then 0.5775, then about 0.725.
     */
    static final double SMOOTHING_PER_TICK = .35;
    /** Largest hip and knee rotation, in degrees, that a solved correction may apply. */
    static final double MAX_HIP_CORRECTION = 75.0;
    static final double MAX_KNEE_CORRECTION = 110.0;
    /** Default rotation speed of the leg corrections in degrees per second; the entry points clamp it to [0, 3600]. */
    static final double INTERPOLATION_SPEED = 180.0;
    /** Switch for extra diagnostic logging. */
    static final boolean DEBUG = false;
    /**
     * Cap on chain definitions per entity. A new key past the cap is ignored, but an existing key
     * can still be replaced.
     */
    private static final int MAX_LEGS = 32;
    /**
     * Layer key passed to every BonePoseSupport call in this class.
     */
    private static final String OWNER = "geckorenderer_animation_ground";
    /**
     * Per-entity state with weak keys, so an entity no longer referenced elsewhere drops its
     * entry. A WeakHashMap is not thread-safe, and every public entry point goes through valid(),
     * which limits access to the client thread.
     */
    static final Map<Entity, State> CACHE = new WeakHashMap<>();
    /**
     * Level the cache belongs to, held weakly. When the client level differs, valid() empties
     * CACHE.
     */
    static WeakReference<Object> LEVEL = new WeakReference<>(null);

    /**
     * Per-leg state for one animation profile: the tip height history, the smoothed correction and
     * inward fraction, the plant, and the bookkeeping for idle search and fallbacks.
     */
    static class Foot {
        /** Recent model-local tip heights; their minimum over the animation window is the resting height. */
        final double[] heights = new double[120];
        /**
         * index is the next ring slot, count the number of filled slots up to 120, and minimum the
         * lowest height in the last sampled window.
         */
        int index, count; double minimum;
        /**
         * correction is a vertical offset in world units and inward a 0..1 fraction toward the
         * hip. The previous values are the ones at the start of the tick, lerped with the current
         * values by partial tick while rendering.
         */
        double previousCorrection, correction, previousInward, inward;
        /**
         * World y of the top face accepted last tick, or NaN when none was found. Once the idle
         * search is exhausted, this value is reused instead of probing.
         */
        double selectedSurface = Double.NaN;
        /**
         * Unsmoothed targets from the last probing tick. requestedInward is reused together with
         * selectedSurface once the search is exhausted.
         */
        double requestedCorrection, requestedInward;
        /**
         * World point the tip is pinned to. While set, rendering solves straight to it, ahead of
         * nearest and of the smoothed offset.
         */
        ChainMath.V planted;
        /** Planted target the bend reference belongs to, and the knee-plane normal kept while that plant holds. */
        ChainMath.V bendReferenceTarget, bendReferenceNormal;
        /**
         * Set once both applied corrections are within 0.05 degrees of the solved ones. From then
         * on the corrections follow the solve without the speed limit.
         */
        boolean plantSettled;
        /** Bounded surface search while standing still: at most three attempts, ten ticks apart. */
        int idleSearchAttempts;
        /**
         * Whether planFallback has run for this standing period. idleFallback holds its result
         * only if it was usable; null means no fallback.
         */
        boolean idleFallbackResolved;
        Fallback idleFallback;
        long nextIdleSearchTick;
        /** Up to 16 recent plants that were dropped because the leg path became blocked. */
        ArrayDeque<ChainMath.V> rejectedPlants;

        /**
         * Restores the full budget of three attempts and forgets the planned fallback. Called when
         * the body moves and when the movement animation changes.
         */
        void resetIdleSearch() {
            idleSearchAttempts = 0;
            idleFallbackResolved = false;
            idleFallback = null;
            nextIdleSearchTick = 0L;
        }

        /**
         * Queue of at most 16 entries, with the oldest dropped first. The current plant is queued
         * and then cleared, so callers must have a non-null plant.
         */
        void rejectPlant() {
            if (rejectedPlants == null) rejectedPlants = new ArrayDeque<>();
            if (rejectedPlants.size() == 16) rejectedPlants.removeFirst();
            rejectedPlants.addLast(planted);
            planted = null;
        }

        /**
         * A candidate matches a rejected plant when it lies within 0.5 horizontally (squared 0.25)
         * and within 0.25 vertically. Example: the candidate (1.3, 64.01, 2.0) against (1.0, 64.1,
         * 2.2) gives 0.09 + 0.04 = 0.13 and a height gap of 0.09, so it counts as rejected.
         */
        boolean rejectedPlant(ChainMath.V candidate) {
            if (rejectedPlants == null) return false;
            for (ChainMath.V rejected : rejectedPlants) {
                double dx = candidate.x() - rejected.x(), dz = candidate.z() - rejected.z();
                if (dx * dx + dz * dz <= .25 && Math.abs(candidate.y() - rejected.y()) <= .25) return true;
            }
            return false;
        }
        /** Throttle and cached result of the fallback line check. */
        long fallbackNextCheck = Long.MIN_VALUE;
        boolean fallbackLineClear;
        /** Set when a top face was found but refused for reach or a blocked leg path; suppresses the height fallback. */
        boolean rejectedSurface;
        /**
         * Best partial target recorded by considerNearest this tick, with its distance to the
         * refused target. Both are reset before each probe.
         */
        ChainMath.V nearest; double nearestError;

        /**
         * Writes into the ring, then rescans the newest min(count, window) samples, newest first.
         * Example: after a write to slot 119, index wraps to 0 and i = 0 reads (0 - 1 + 120) % 120
         * = 119. A window larger than count reads only the filled slots.
         */
        void sample(double y, int window) {
            heights[index] = y; index = (index + 1) % heights.length; count = Math.min(heights.length, count + 1);
            minimum = Double.POSITIVE_INFINITY;
            for (int i = 0; i < Math.min(count, window); i++) {
                minimum = Math.min(minimum, heights[(index - 1 - i + heights.length) % heights.length]);
            }
        }
    }

    /** Inputs of the last applied render; an identical request skips the whole update. */
    record RenderRequest(long frame, float partial, double maximumHeight,
            double above, double below, double speed, double fallback, boolean limit,
            int inward, boolean clear, boolean diagnostics) {}

    /**
     * Per-entity data: chain definitions, foot profiles keyed by animation signature, applied hip
     * and knee corrections, placement snapshots used to detect movement, and tick bookkeeping.
     */
    static class State {
        RenderRequest lastRequest;
        /** Bones named by the defined leg chains; only these are sampled. */
        Set<String> wantedBones = Set.of();
        /**
         * Last game tick on which probing ran. MIN_VALUE forces a run on the first frame.
         */
        long tick = Long.MIN_VALUE;
        long diagnosticTick = Long.MIN_VALUE;
        /**
         * Body position, model rotation and model scale as of the last detected move. Movement is
         * measured against these values, not against the previous tick.
         */
        ChainMath.V placementOrigin;
        ChainMath.Q placementRotation;
        double placementScale;
        boolean bodyMoving;
        String animation = "";
        /**
         * Null until the first tick. The first comparison therefore always counts as a change, but
         * without the ridden-entity pause.
         */
        String movementAnimation;
        /**
         * Tick before which a standing ridden entity skips world probes.
         */
        long mountedProbeResumeTick;
        /**
         * Model scale of the current profile. Zero means none has been selected yet, so the first
         * select is not treated as a rescale.
         */
        double scale;
        /** Leg chains by key: parent, hip, knee and tip bone names. */
        final LinkedHashMap<String, String[]> definitions = new LinkedHashMap<>();
        /**
         * Snapshot of the definitions in insertion order. Index i lines up with feet[i],
         * hipCorrection[i], kneeCorrection[i] and the poses built in applyInternal.
         */
        String[][] legs = new String[0][];
        Foot[] feet = feet(0);
        /**
         * NaN until the first render, which then assumes 1/60 s has elapsed.
         */
        double renderTime = Double.NaN;
        /**
         * Applied correction rotations relative to each bone's animated local rotation, turned
         * toward the solved ones every frame.
         */
        ChainMath.Q[] hipCorrection = identities(0), kneeCorrection = identities(0);
        static ChainMath.Q[] identities(int count) { ChainMath.Q[] values = new ChainMath.Q[count]; Arrays.fill(values, ChainMath.Q.identity()); return values; }
        /**
         * Access-ordered map (third argument true), so the first key is the least recently used
         * one and is the one evicted when there are 8 entries.
         */
        final LinkedHashMap<String, Foot[]> profiles = new LinkedHashMap<>(8, .75F, true);

        /**
         * Switches to the profile for nextAnimation. A change of more than 1e-5 from a non-zero
         * scale clears every profile, and the new feet inherit no plant data. A new profile starts
         * each foot's history at the old foot's minimum. Corrections, inward fractions and
         * fallback-check state always carry over, so legs do not snap when the animation changes.
         * Profile arrays always match legs.length because define clears profiles whenever the
         * chain set changes.
         */
        void select(String nextAnimation, double nextScale) {
            boolean rescaled = scale != 0 && Math.abs(nextScale - scale) > 1.0E-5;
            if (rescaled) profiles.clear();
            Foot[] next = profiles.get(nextAnimation);
            if (next == null) {
                next = feet(legs.length);
                if (!rescaled) for (int i = 0; i < next.length; i++) if (feet[i].count > 0) next[i].sample(feet[i].minimum, 120);
                if (profiles.size() >= 8) profiles.remove(profiles.keySet().iterator().next());
                profiles.put(nextAnimation, next);
            }
            // Reselecting the current profile copies nothing.
            if (next != feet) for (int i = 0; i < next.length; i++) {
                next[i].correction = next[i].previousCorrection = feet[i].correction;
                next[i].inward = next[i].previousInward = feet[i].inward;
                next[i].planted = rescaled ? null : feet[i].planted;
                next[i].bendReferenceTarget = rescaled ? null : feet[i].bendReferenceTarget;
                next[i].bendReferenceNormal = rescaled ? null : feet[i].bendReferenceNormal;
                next[i].plantSettled = !rescaled && feet[i].plantSettled;
                next[i].rejectedPlants = rescaled ? null : feet[i].rejectedPlants;
                next[i].idleSearchAttempts = rescaled ? 0 : feet[i].idleSearchAttempts;
                next[i].idleFallbackResolved = !rescaled && feet[i].idleFallbackResolved;
                next[i].idleFallback = rescaled ? null : feet[i].idleFallback;
                next[i].nextIdleSearchTick = rescaled ? 0L : feet[i].nextIdleSearchTick;
                next[i].fallbackNextCheck = feet[i].fallbackNextCheck;
                next[i].fallbackLineClear = feet[i].fallbackLineClear;
            }
            feet = next; animation = nextAnimation; scale = nextScale;
        }
        /**
         * Creates count fresh feet.
         */
        static Foot[] feet(int count) { Foot[] result = new Foot[count]; for (int i = 0; i < result.length; i++) result[i] = new Foot(); return result; }
    }

    /**
     * True only on the client thread, for a non-removed entity in the current client level. Any
     * level change clears every cached state first, even if the entity itself then fails the
     * check.
     */
    private static boolean valid(Entity e) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isSameThread()) return false;
        if (LEVEL.get() != mc.level) { CACHE.clear(); LEVEL = new WeakReference<>(mc.level); }
        return e != null && mc.level != null && e.level() == mc.level && !e.isRemoved();
    }

    /**
     * Checked before trimming, so the 256-character limit applies to the raw string.
     */
    private static boolean name(String s) { return s != null && !s.isBlank() && s.length() <= 256; }

    /** Defines or replaces a named leg chain. At most 32 legs per entity and 128 entities; a chain sharing
     *  a hip or knee bone with another chain is ignored. */
    public static void define(Entity e, String key, String parent, String hip, String knee, String tip) {
        if (!valid(e) || !name(key) || !name(parent) || !name(hip) || !name(knee) || !name(tip)) return;
        key = key.trim(); parent = parent.trim(); hip = hip.trim(); knee = knee.trim(); tip = tip.trim();
        // The hip, knee and tip must differ after trimming; the parent is not compared.
        if (hip.equals(knee) || hip.equals(tip) || knee.equals(tip)) return;
        State state = CACHE.get(e);
        if (state == null) {
            // The 128-entity cap applies only to entities without state.
            if (CACHE.size() >= 128) return;
            CACHE.put(e, state = new State());
        }
        String[] definition = { parent, hip, knee, tip };
        // An identical definition under the same key returns before any reset.
        if (Arrays.equals(state.definitions.get(key), definition)) return;
        if (!state.definitions.containsKey(key) && state.definitions.size() >= MAX_LEGS) return;
        for (Map.Entry<String, String[]> entry : state.definitions.entrySet()) {
            if (entry.getKey().equals(key)) continue;
            String[] leg = entry.getValue();
            // Only other keys are checked. Reusing a hip or knee in either role rejects the chain,
            // while shared parents and tips are allowed. This keeps the hip and knee command keys
            // in applyInternal unique.
            if (leg[1].equals(hip) || leg[2].equals(knee) || leg[1].equals(knee) || leg[2].equals(hip)) return;
        }
        state.definitions.put(key, definition);
        // Replacing an existing key keeps its original position in the LinkedHashMap, so leg
        // indices stay in key-insertion order.
        state.legs = state.definitions.values().toArray(new String[0][]);
        /* Exactly the bones the IK reads or writes. */
        HashSet<String> wanted = new HashSet<>();
        for (String[] leg : state.legs) Collections.addAll(wanted, leg);
        state.wantedBones = Set.copyOf(wanted);
        /*
         * A changed chain set starts over: learned surfaces and installed corrections are dropped.
         */
        state.lastRequest = null;
        state.feet = State.feet(state.legs.length);
        state.profiles.clear();
        state.renderTime = Double.NaN;
        state.hipCorrection = State.identities(state.legs.length);
        state.kneeCorrection = State.identities(state.legs.length);
        state.tick = Long.MIN_VALUE; state.scale = 0;
        BonePoseSupport.clearLayer(e, OWNER);
    }

    /**
     * Drops all learned state and removes this owner's layer.
     */
    public static void clear(Entity e) { if (!valid(e)) return; CACHE.remove(e); BonePoseSupport.clearLayer(e, OWNER); }

    /**
     * The four bone frames of one leg for the current frame. Their positions are probed directly
     * against the level, so they share world block coordinates.
     */
    record Raw(ChainMath.F parent, ChainMath.F hip, ChainMath.F knee, ChainMath.F tip) { }
    /**
     * New local rotations: the hip relative to its parent and the knee relative to the hip.
     */
    record Correction(ChainMath.Q hip, ChainMath.Q knee) { }

    /**
     * Rotation angle of a unit rotation, 2·acos(|w|), where the absolute value takes the shorter
     * arc. Example: w = 0.866 gives 60 degrees.
     */
    static double degrees(ChainMath.Q q) {
        return Math.toDegrees(2.0 * Math.acos(Math.min(1.0, Math.abs(q.w()))));
    }

    /** Rotates previous toward target by at most degreesPerSecond * seconds. */
    static ChainMath.Q interpolate(ChainMath.Q previous, ChainMath.Q target, double seconds, double degreesPerSecond) {
        if (degreesPerSecond <= 0) return target;
        if (seconds <= 0) return previous;
        ChainMath.Q change = previous.inverse().mul(target);
        // Negating every component keeps the same rotation but picks the shorter way round.
        if (change.w() < 0) change = new ChainMath.Q(-change.x(), -change.y(), -change.z(), -change.w());
        double angle = 2.0 * Math.acos(Math.max(0.0, Math.min(1.0, change.w())));
        // Example: a 90-degree gap at 180 degrees per second over 1/60 s gives a 3-degree step, so
        // the target is reached after 30 such frames.
        double step = Math.toRadians(degreesPerSecond) * seconds;
        if (angle <= step + 1.0E-10) return target;
        return previous.mul(ChainMath.Q.axis(new ChainMath.V(change.x(), change.y(), change.z()), step));
    }

    /** Traces down the column at (x, z) for the first upward face the leg can reach with a clear path;
     *  NaN when there is none. Refused faces feed the nearest-point rescue. */
    private static double surfaceHeight(Entity entity, double x, double z, double top, double bottom, Raw raw, double baselineY, double inward, boolean limitCorrection, boolean diagnostics, String label, Foot foot) {
        // The negated comparison also returns NaN when either bound is NaN.
        if (!(top > bottom)) return Double.NaN;
        // One clip per possible face, capped at 128. Example: top 70 and bottom 62.5 give
        // ceil(7.5) + 2 = 10 attempts.
        int attempts = (int)Math.min(128.0, Math.ceil(top - bottom) + 2.0);
        double start = top;
        for (int attempt = 0; attempt < attempts && start > bottom; attempt++) {
            // An unloaded chunk at the ray start ends the search with NaN.
            if (!entity.level().hasChunkAt(BlockPos.containing(x, start, z))) return Double.NaN;
            BlockHitResult hit = entity.level().clip(new ClipContext(new Vec3(x, start, z), new Vec3(x, bottom, z), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            boolean block = hit.getType() == HitResult.Type.BLOCK;
            // Only an upward face hit from outside its block is a candidate.
            boolean up = block && !hit.isInside() && hit.getDirection() == Direction.UP;
            ChainMath.V candidate = up ? targetFor(raw, hit.getLocation().y + .01 - baselineY, inward) : null;
            // In apply mode (limitCorrection), reach and leg-path checks are skipped and the
            // height is clamped later instead.
            boolean reachableTarget = up && (limitCorrection || reachable(raw, candidate));
            // A face point close to a previously rejected plant is refused.
            boolean retry = up && foot.rejectedPlant(new ChainMath.V(x, hit.getLocation().y + .01, z));
            boolean fits = reachableTarget && !retry && (limitCorrection || legPathClear(entity, raw, candidate));
            if (diagnostics) System.out.println("[GROUND PROBE] id=" + entity.getId() + " leg=" + label
                + " column=(" + x + "," + z + ") start=" + start + " bottom=" + bottom
                + " hit=" + hit.getType() + " hitY=" + hit.getLocation().y + " block=" + hit.getBlockPos()
                + " inside=" + hit.isInside() + " face=" + hit.getDirection() + " inward=" + inward + " accepted=" + fits
                + " reason=" + (!block ? "MISS" : !up ? "INSIDE_OR_NON_TOP" : retry ? "PREVIOUS_PLANT_REJECTED"
                    : !reachableTarget ? "IK_LIMIT_OR_REACH" : !fits ? "BLOCKED_LEG_PATH" : "ACCEPTED"));
            if (up && !fits) {
                foot.rejectedSurface = true;
                // In probe mode a refused face can still yield a partial target on the way to it.
                if (!limitCorrection) considerNearest(entity, raw, targetFor(raw, hit.getLocation().y + .01 - baselineY, inward), hit.getLocation().y + .01, foot);
            }
            // A miss means nothing lies below, so the search ends.
            if (!block) return Double.NaN;
            if (fits) return hit.getLocation().y;
            // Restarts just below the hit block's lower boundary, and at least 0.001 lower than
            // before, so faces further down the column, such as under an overhang, can be tried.
            start = Math.min(start - .001, hit.getBlockPos().getY() - .001);
        }
        return Double.NaN;
    }

    /** Records the closest reachable point on the line from the tip toward target that stays above floor
     *  and has a clear leg path, if it beats the foot's current nearest. */
    static void considerNearest(Entity entity, Raw raw, ChainMath.V target, double floor, Foot foot) {
        // good and bad bracket fractions of the way from the tip to the target.
        ChainMath.V tip = raw.tip().p(), delta = target.sub(tip);
        double good = -1, bad = 1;
        /* Coarse search over halving fractions, then bisection between the good and bad fraction. */
        for (int step = 1; step <= 8; step++) {
            // Tries 1/2, 1/4 and so on down to 1/256 of the way. The first reachable point at or
            // above floor sets good = w and bad = 2w.
            double weight = Math.scalb(1.0, -step);
            ChainMath.V candidate = tip.add(delta.mul(weight));
            if (candidate.y() + 1.0E-7 < floor) continue;
            if (reachable(raw, candidate)) { good = weight; bad = weight * 2.0; break; }
        }
        if (good < 0) {
            // If no fraction works, the tip itself must qualify, and the bracket becomes 0 to
            // 1/256.
            if (tip.y() + 1.0E-7 < floor || !reachable(raw, tip)) return;
            good = 0; bad = .00390625;
        }
        // Eight bisections shrink the bracket 256 times. Example: 0.25..0.5 narrows to a width of
        // about 0.001.
        for (int step = 0; step < 8; step++) {
            double middle = (good + bad) * .5;
            ChainMath.V candidate = tip.add(delta.mul(middle));
            if (candidate.y() + 1.0E-7 >= floor && reachable(raw, candidate)) good = middle; else bad = middle;
        }
        ChainMath.V candidate = tip.add(delta.mul(good));
        double error = candidate.sub(target).length();
        // The path check runs only for the final point, and only when it beats the stored nearest
        // and is not near a rejected plant.
        if (error >= foot.nearestError || foot.rejectedPlant(candidate) || !legPathClear(entity, raw, candidate)) return;
        foot.nearest = candidate; foot.nearestError = error;
    }

    /** Whether the tip lies outside every collision box of its block; unloaded chunks count as blocked. */
    static boolean clearTip(Entity entity, ChainMath.V tip) {
        // Only the tip's own block is tested, against its collision boxes in block-local
        // coordinates.
        BlockPos pos = BlockPos.containing(tip.x(), tip.y(), tip.z());
        if (!entity.level().hasChunkAt(pos)) return false;
        VoxelShape shape = entity.level().getBlockState(pos).getCollisionShape(entity.level(), pos, CollisionContext.of(entity));
        double x = tip.x() - pos.getX(), y = tip.y() - pos.getY(), z = tip.z() - pos.getZ();
        for (AABB box : shape.toAabbs()) {
            // Strict interior with a 1e-7 margin, so a point on a box face counts as clear.
            // Example: a tip at y 64.01 above a full block at y 63 lies in the air block at y 64
            // and is clear.
            if (x > box.minX + 1.0E-7 && x < box.maxX - 1.0E-7
                && y > box.minY + 1.0E-7 && y < box.maxY - 1.0E-7
                && z > box.minZ + 1.0E-7 && z < box.maxZ - 1.0E-7) return false;
        }
        return true;
    }

    /** Voxel walk from one point to another; false on unloaded chunks, full collision blocks or more than 128 cells. */
    static boolean fallbackLineClear(Entity entity, ChainMath.V from, ChainMath.V to) {
        // Voxel traversal of the segment.
        double dx = to.x() - from.x(), dy = to.y() - from.y(), dz = to.z() - from.z();
        // Non-finite input is treated as blocked.
        if (!(Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz))) return false;
        int x = Mth.floor(from.x()), y = Mth.floor(from.y()), z = Mth.floor(from.z());
        int endX = Mth.floor(to.x()), endY = Mth.floor(to.y()), endZ = Mth.floor(to.z());
        int sx = Double.compare(dx, 0), sy = Double.compare(dy, 0), sz = Double.compare(dz, 0);
        // step is the line parameter needed to cross one whole cell on that axis. t is the
        // parameter of the next boundary crossing. Example: x from 0.2 to 2.7 gives dx = 2.5,
        // stepX = 0.4 and tx = 0.8 / 2.5 = 0.32.
        double stepX = dx == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double stepY = dy == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double stepZ = dz == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double tx = dx == 0 ? Double.POSITIVE_INFINITY : ((sx > 0 ? x + 1 : x) - from.x()) / dx;
        double ty = dy == 0 ? Double.POSITIVE_INFINITY : ((sy > 0 ? y + 1 : y) - from.y()) / dy;
        double tz = dz == 0 ? Double.POSITIVE_INFINITY : ((sz > 0 ? z + 1 : z) - from.z()) / dz;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int visited = 0; visited < 128; visited++) {
            pos.set(x, y, z);
            if (!entity.level().hasChunkAt(pos)) return false;
            // Only full collision blocks block the line; partial shapes let it pass.
            if (entity.level().getBlockState(pos).isCollisionShapeFullBlock(entity.level(), pos)) return false;
            if (x == endX && y == endY && z == endZ) return true;
            double t = Math.min(tx, Math.min(ty, tz));
            // The segment ends before the next boundary, so only the end cell remains to check.
            if (t >= 1.0) { pos.set(endX, endY, endZ); return entity.level().hasChunkAt(pos) && !entity.level().getBlockState(pos).isCollisionShapeFullBlock(entity.level(), pos); }
            // Equal crossings advance several axes in the same step.
            if (tx <= t) { x += sx; tx += stepX; }
            if (ty <= t) { y += sy; ty += stepY; }
            if (tz <= t) { z += sz; tz += stepZ; }
        }
        return false;
    }

    /** Reachable height offset and inward fraction closest to the requested offset. */
    record Fallback(double offset, double inward) {}
    /**
     * Searches inward fractions i/(samples + 1) for i = 0..samples for the offset closest to
     * requested that a strict solve reaches. radius is the full leg length, so the reach is a
     * sphere around the hip.
     */
    static Fallback planFallback(Raw raw, double requested, int samples) {
        ChainMath.V tip = raw.tip().p(), hip = raw.hip().p();
        double radius = raw.knee().p().sub(hip).length() + tip.sub(raw.knee().p()).length() - 1.0E-5;
        double bestOffset = 0, bestInward = 0, bestError = Math.abs(requested);
        // When no offset is needed, or the leg has no length, the result is no correction.
        if (radius <= 0 || bestError < .001) return new Fallback(0, 0);
        for (int i = 0; i <= samples; i++) {
            double fraction = (double)i / (samples + 1);
            ChainMath.V candidate = targetFor(raw, requested, fraction);
            double dx = candidate.x() - hip.x(), dz = candidate.z() - hip.z();
            // Outside the sphere's horizontal extent at this column, the fraction is skipped.
            double squared = radius * radius - dx * dx - dz * dz;
            if (squared <= 0) continue;
            double reachY = Math.sqrt(squared);
            // Clamps the candidate height into the sphere's vertical span. Example: hip y 10,
            // radius 3 straight above it, tip y 8 and requested -2 give a candidate y of 6, which
            // clamps to 7, so the offset is -1.
            double offset = Math.max(hip.y() - reachY, Math.min(hip.y() + reachY, candidate.y())) - tip.y();
            for (int attempt = 0; attempt < 7; attempt++) {
                // Halves the trial offset up to 6 times until a strict solve succeeds, stopping
                // once a trial could no longer improve on the best error. The sphere test ignores
                // the inner reach limit, so reachable has the final say.
                double trial = offset * Math.scalb(1.0, -attempt);
                if (Math.abs(requested - trial) >= bestError - 1.0E-6) break;
                if (reachable(raw, targetFor(raw, trial, fraction))) {
                    bestOffset = trial; bestInward = fraction; bestError = Math.abs(requested - trial); break;
                }
            }
            // An exact match ends the search early.
            if (bestError < 1.0E-6) break;
        }
        return new Fallback(bestOffset, bestInward);
    }
    /**
     * Moves x and z from the tip toward the hip by the fraction clamped to 0..1, and y by offset
     * from the tip. Example: tip (0, 5, 0), hip (1, 8, 0), offset -0.5 and inward 0.25 give (0.25,
     * 4.5, 0).
     */
    static ChainMath.V targetFor(Raw raw, double offset, double inward) {
        double fraction = Math.max(0, Math.min(1, inward));
        ChainMath.V tip = raw.tip().p(), hip = raw.hip().p();
        return new ChainMath.V(tip.x() + (hip.x() - tip.x()) * fraction, tip.y() + offset, tip.z() + (hip.z() - tip.z()) * fraction);
    }
    static boolean reachable(Raw raw, ChainMath.V target) {
        // A target at the tip counts as reachable without solving; otherwise a strict full-weight
        // solve must succeed.
        return target.sub(raw.tip().p()).length() < 1.0E-5 || solveTarget(raw, target, false) != null;
    }
    static boolean legPathClear(Entity entity, Raw raw, ChainMath.V target) { return legPathClear(entity, raw, target, null); }
    /**
     * The target cell must not be inside a collision box. A target at the tip ray-tests the
     * current segments. Otherwise the solve checks its new segments, and plantedFoot makes it
     * keep, or record, that plant's bend side.
     */
    static boolean legPathClear(Entity entity, Raw raw, ChainMath.V target, Foot plantedFoot) {
        if (!clearTip(entity, target)) return false;
        if (target.sub(raw.tip().p()).length() < 1.0E-5) return legSegmentClear(entity, raw.hip().p(), raw.knee().p()) && legSegmentClear(entity, raw.knee().p(), target);
        return solveTarget(raw, target, false, entity, plantedFoot) != null;
    }
    private static boolean legSegmentClear(Entity entity, ChainMath.V from, ChainMath.V to) {
        // Any block hit along the segment counts as blocked.
        BlockHitResult hit = entity.level().clip(new ClipContext(new Vec3(from.x(), from.y(), from.z()), new Vec3(to.x(), to.y(), to.z()), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        return hit.getType() == HitResult.Type.MISS;
    }
    /**
     * Straight vertical target with the halving partial solve.
     */
    static Correction solve(Raw raw, double offset) { return solveTarget(raw, targetFor(raw, offset, 0), true); }
    static Correction solveTarget(Raw raw, ChainMath.V requested, boolean partial) { return solveTarget(raw, requested, partial, null, null); }
    /**
     * Returns null when no attempt fits within the reach bounds, the bend limits or, when an
     * entity is given, clear segments.
     */
    static Correction solveTarget(Raw raw, ChainMath.V requested, boolean partial, Entity collisionEntity, Foot plantedFoot) {
        ChainMath.V h=raw.hip().p(),k=raw.knee().p(),t=raw.tip().p();
        // Bone lengths from the current pose; degenerate bones fail.
        ChainMath.V upper=k.sub(h),lower=t.sub(k); double a=upper.length(),b=lower.length(); if(a<1.0E-6||b<1.0E-6)return null;
        /* Two-bone solve in the original bend plane carried onto the new hip-to-target line; partial
         * solves retry with the reach halved each attempt. */
        for(int attempt=0;attempt<(partial?7:1);attempt++){
            // Partial solves try 1, 1/2 and down to 1/64 of the way from the tip to requested.
            // Example: with a = b = 1, hip at the origin and requested at distance 2.2 straight
            // down, distances 2.2 and 2.0 fail, and 1.9 is solved.
            double weight=Math.scalb(1.0,-attempt); ChainMath.V target=t.add(requested.sub(t).mul(weight));
            // The distance must lie strictly between |a-b| and a+b, with a 1e-6 margin.
            ChainMath.V line=target.sub(h); double distance=line.length(); if(distance<=Math.abs(a-b)+1.0E-6||distance>=a+b-1.0E-6)continue;
            ChainMath.V direction=line.unit(); ChainMath.V originalNormal=upper.cross(lower);
            // For a straight leg, the hip frame's z axis serves as the bend normal.
            if(originalNormal.length()<1.0E-7)originalNormal=raw.hip().q().rotate(new ChainMath.V(0,0,1));
            ChainMath.V originalLine=t.sub(h); if(originalLine.length()<1.0E-7)continue; originalLine=originalLine.unit();
            // Keeps only the part of the normal perpendicular to the hip-to-tip line.
            originalNormal=originalNormal.sub(originalLine.mul(originalNormal.dot(originalLine)));
            if(originalNormal.length()<1.0E-7)continue;
            // Carries the old hip-to-tip direction onto the new hip-to-target line.
            ChainMath.Q transport=ChainMath.Q.between(t.sub(h),line,Math.PI);
            ChainMath.V normal=transport.rotate(originalNormal).unit();
            /* While a plant holds, twist the bend plane around the hip-to-target axis onto the
             * normal remembered for that plant, so the knee keeps bending to the same side. */
            if(plantedFoot!=null&&plantedFoot.bendReferenceNormal!=null){
                ChainMath.V reference=plantedFoot.bendReferenceNormal;
                ChainMath.V projected=reference.sub(direction.mul(reference.dot(direction)));
                if(projected.length()>1.0E-7){
                    ChainMath.V fixedNormal=projected.unit();
                    double twist=Math.atan2(direction.dot(normal.cross(fixedNormal)),normal.dot(fixedNormal));
                    transport=ChainMath.Q.axis(direction,twist).mul(transport);normal=fixedNormal;
                }
            }
            // The knee is placed on the pole side of the line, in the bend plane.
            ChainMath.V pole=direction.cross(normal); if(pole.length()<1.0E-7)continue; pole=pole.unit();
            // Law of cosines: along is the knee's foot point on the line and lift its distance off
            // the line. Example: a = b = 1 and distance 1.2 give along = 1.44 / 2.4 = 0.6 and lift
            // = 0.8.
            double along=(a*a-b*b+distance*distance)/(2*distance); double lift=Math.sqrt(Math.max(0,a*a-along*along));
            ChainMath.V desiredKnee=h.add(direction.mul(along)).add(pole.mul(lift));
            /* With an entity given, both drawn segments must be free of block collisions. */
            if(collisionEntity!=null&&(!legSegmentClear(collisionEntity,h,desiredKnee)
                || !legSegmentClear(collisionEntity,desiredKnee,target)))continue;
            /* Rotate the hip within the bend plane onto the desired knee, then the knee onto the target. */
            ChainMath.V transportedUpper=transport.rotate(upper);
            ChainMath.V desiredUpper=desiredKnee.sub(h);
            ChainMath.V axis=normal.unit();
            // Signed angle about the axis, from atan2(axis·(u×v), u·v).
            double upperBend=Math.atan2(axis.dot(transportedUpper.cross(desiredUpper)),transportedUpper.dot(desiredUpper));
            ChainMath.Q hipTurn=ChainMath.Q.axis(axis,upperBend).mul(transport);
            ChainMath.V rotatedLower=hipTurn.rotate(lower);ChainMath.V desiredLower=target.sub(desiredKnee);
            double lowerBend=Math.atan2(axis.dot(rotatedLower.cross(desiredLower)),rotatedLower.dot(desiredLower));
            ChainMath.Q kneeTurn=ChainMath.Q.axis(axis,lowerBend);
            // The knee's world rotation includes hipTurn because it follows the hip.
            ChainMath.Q hipWorld=hipTurn.mul(raw.hip().q()),kneeWorld=kneeTurn.mul(hipTurn.mul(raw.knee().q()));
            ChainMath.Q hipLocal=raw.parent().q().inverse().mul(hipWorld),kneeLocal=hipWorld.inverse().mul(kneeWorld);
            /*
             * The hip limit applies to its world turn, the knee limit to the change of its local rotation.
             */
            ChainMath.Q originalKneeLocal=raw.hip().q().inverse().mul(raw.knee().q());
            double hipChange=degrees(hipTurn), kneeChange=degrees(originalKneeLocal.inverse().mul(kneeLocal));
            // The negated test also rejects NaN angles.
            if(!(hipChange<=MAX_HIP_CORRECTION&&kneeChange<=MAX_KNEE_CORRECTION))continue;
            // Only a full-weight solve records the plant's bend side.
            if(plantedFoot!=null&&plantedFoot.bendReferenceNormal==null&&attempt==0)plantedFoot.bendReferenceNormal=normal;
            return new Correction(hipLocal,kneeLocal);
        }
        return null;
    }

    /**
     * Apply mode: the height is clamped to maximumHeight, reach and path checks are skipped, and
     * there are no plants and no inward searches.
     */
    public static void apply(Entity entity, double maximumHeight, double probeAbove, double probeBelow, double interpolationSpeed) {
        apply(entity, maximumHeight, probeAbove, probeBelow, interpolationSpeed, 0);
    }
    public static void apply(Entity entity, double maximumHeight, double probeAbove, double probeBelow, double interpolationSpeed, double fallbackHeight) {
        applyInternal(entity, maximumHeight, probeAbove, probeBelow, interpolationSpeed, fallbackHeight, true, 0, false, false);
    }
    /**
     * Probe mode: maximumHeight is passed as 0 and never applied, because the clamps run only in
     * apply mode.
     */
    public static void applyProbes(Entity entity, double probeAbove, double probeBelow, double interpolationSpeed, double fallbackHeight) {
        applyProbes(entity, probeAbove, probeBelow, interpolationSpeed, fallbackHeight, 0);
    }
    public static void applyProbes(Entity entity, double probeAbove, double probeBelow, double interpolationSpeed, double fallbackHeight, double inwardSearches) {
        applyProbes(entity, probeAbove, probeBelow, interpolationSpeed, fallbackHeight, inwardSearches, false);
    }
    public static void applyProbes(Entity entity, double probeAbove, double probeBelow, double interpolationSpeed, double fallbackHeight, double inwardSearches, boolean requireClearFallback) {
        applyProbes(entity, probeAbove, probeBelow, interpolationSpeed, fallbackHeight, inwardSearches, requireClearFallback, false);
    }
    public static void applyProbes(Entity entity, double probeAbove, double probeBelow, double interpolationSpeed, double fallbackHeight, double inwardSearches, boolean requireClearFallback, boolean diagnostics) {
        applyInternal(entity, 0, probeAbove, probeBelow, interpolationSpeed, fallbackHeight, false, inwardSearches, requireClearFallback, diagnostics);
    }
    private static void applyInternal(Entity e, double maximumHeight, double probeAbove, double probeBelow, double interpolationSpeed, double fallbackHeight, boolean limitCorrection, double inwardSearches, boolean clearFallbackPath, boolean diagnostics) {
        // Floors inwardSearches and clamps it to 0..8; non-finite input gives 0. Example: 2.9
        // gives 2.
        int INWARD_SEARCHES = Double.isFinite(inwardSearches) ? (int)Math.max(0, Math.min(8, Math.floor(inwardSearches))) : 0;
        // A non-finite fallback height becomes 0, which disables fallbacks.
        if (!Double.isFinite(fallbackHeight)) fallbackHeight = 0;
        if (!valid(e)) return;
        if (!e.isAlive()) { clear(e); return; }
        // Bad arguments remove the layer but keep the learned state.
        if (!Double.isFinite(maximumHeight) || !Double.isFinite(probeAbove) || !Double.isFinite(probeBelow) || !Double.isFinite(interpolationSpeed)) { BonePoseSupport.clearLayer(e, OWNER); return; }
        double MAX_HEIGHT_CORRECTION = Math.max(0, Math.min(64, maximumHeight));
        double PROBE_ABOVE = Math.max(.001, Math.min(64, probeAbove));
        double PROBE_BELOW = Math.max(.001, Math.min(64, probeBelow));
        double INTERPOLATION_SPEED = Math.max(0, Math.min(3600, interpolationSpeed));
        State state = CACHE.get(e);
        // Without state or legs, nothing is touched, not even the layer.
        if (state == null || state.legs.length == 0) return;
        String[][] LEGS = state.legs;
        float partial = GeckoRendererSources.partial();
        /* The same frame with the same arguments was already applied; keep the installed layer. */
        RenderRequest request = new RenderRequest(GeckoRendererSources.frameSerial(), partial, maximumHeight, probeAbove, probeBelow, interpolationSpeed, fallbackHeight, limitCorrection, INWARD_SEARCHES, clearFallbackPath, diagnostics);
        // The key includes the frame serial and partial tick, so each new frame recomputes.
        if (request.equals(state.lastRequest)) return;
        // The layer is removed before sampling, so an early return below leaves no correction
        // installed, and lastRequest stays unset so the next frame retries.
        BonePoseSupport.clearLayer(e, OWNER);
        Map<String, GeckoRendererBoneFrame> sampled = GeckoRendererSources.sampleIkBones(e, partial, state.wantedBones);
        ChainMath.F model = ikFrame(sampled.get(GeckoRendererSources.MODEL_FRAME));
        if (model == null) return;
        HashMap<String, ChainMath.F> frames = new HashMap<>();
        Raw[] poses = new Raw[LEGS.length];
        for (int i = 0; i < LEGS.length; i++) {
            String[] leg = LEGS[i];
            // Frames are cached by bone name, so a shared parent is sampled once. A leg with any
            // missing bone gets a null pose and is skipped in both loops.
            ChainMath.F parent = frames.computeIfAbsent(leg[0], bone -> ikFrame(sampled.get(bone)));
            ChainMath.F hip = frames.computeIfAbsent(leg[1], bone -> ikFrame(sampled.get(bone)));
            ChainMath.F knee = frames.computeIfAbsent(leg[2], bone -> ikFrame(sampled.get(bone)));
            ChainMath.F tip = frames.computeIfAbsent(leg[3], bone -> ikFrame(sampled.get(bone)));
            if (parent != null && hip != null && knee != null && tip != null) poses[i] = new Raw(parent, hip, knee, tip);
        }
        long tick = e.level().getGameTime();
        // Diagnostic output runs at most once per 20 ticks.
        boolean logDiagnostics = diagnostics && tick % 20 == 0 && state.diagnosticTick != tick;
        /* World probing and smoothing run once per game tick; every frame only renders the result. */
        if(tick != state.tick){
            // After a gap in ticks, the previous values are set to the new ones, so no lerp runs
            // across the gap.
            boolean consecutive = state.tick == tick - 1L;
            ChainMath.V bodyOrigin=new ChainMath.V(e.getX(),e.getY(),e.getZ());
            // Moves beyond 0.001 blocks, 0.1 degrees or 1e-5 scale count as movement. Drift
            // accumulates against the last snapshot. Example: 0.0005 per tick reaches 0.0015 on
            // the third tick and counts.
            boolean moved=state.placementOrigin!=null&&(bodyOrigin.sub(state.placementOrigin).length()>.001||
                    degrees(state.placementRotation.inverse().mul(model.q()))>.1||Math.abs(state.placementScale-model.scale())>1.0E-5);
            state.bodyMoving=moved;
            if(state.placementOrigin==null||moved){state.placementOrigin=bodyOrigin;state.placementRotation=model.q();state.placementScale=model.scale();}
            state.tick = tick;
            StringBuilder signature = new StringBuilder(); String movementAnimation="";
            /*
             * The active animations select the foot profile; the longest one widens the height history window.
             */
            int window = 40;
            // Controllers are sorted by name and stopped ones skipped, so the signature is stable.
            // Example: a controller movement playing walk yields movement:walk;.
            if (e instanceof GeoEntity geo) {
                AnimatableManager<GeoAnimatable> manager = geo.getAnimatableInstanceCache().getManagerForId(e.getId());
                for (Map.Entry<String, AnimationController<GeoAnimatable>> entry : new TreeMap<>(manager.getAnimationControllers()).entrySet()) {
                    AnimationPoint current = entry.getValue().getCurrentAnimationPoint();
                    if (current != null && entry.getValue().getPlayState() != PlayState.STOP) {
                        if("movement".equals(entry.getKey()))movementAnimation=current.animation().name();
                        signature.append(entry.getKey()).append(':').append(current.animation().name()).append(';');
                        window = Math.max(window, (int)Math.ceil(current.animation().length()));
                    }
                }
            }
            window = Math.max(20, Math.min(120, window));
            String animation = signature.toString();
            state.select(animation, model.scale());
            // A new movement animation drops every foot's plant, rejected plants, idle search and
            // fallback-check timing. A standing ridden entity with a non-empty new animation also
            // pauses probing for 24 ticks.
            if(!Objects.equals(state.movementAnimation,movementAnimation)){
                if(state.movementAnimation!=null&&!state.bodyMoving&&e.isVehicle()&&!movementAnimation.isEmpty())state.mountedProbeResumeTick=tick+24L;
                state.movementAnimation=movementAnimation;
                for(Foot foot:state.feet){foot.planted=null;foot.fallbackNextCheck=Long.MIN_VALUE;foot.resetIdleSearch();foot.rejectedPlants=null;}
            }
            for (int i = 0; i < poses.length; i++) {
                Raw raw = poses[i]; if (raw == null) continue;
                Foot foot = state.feet[i];
                // A moving body and apply mode keep no plant.
                if(state.bodyMoving||limitCorrection){foot.planted=null;foot.rejectedPlants=null;}
                // Tip height in the model frame, converted to world units below by the scale.
                double localY = model.inverse().point(raw.tip().p()).y();
                foot.sample(localY, window);
                if(state.bodyMoving||!e.isVehicle())state.mountedProbeResumeTick=0L;
                /* A moving body starts the idle search over once it stops. */
                if(!limitCorrection&&state.bodyMoving)foot.resetIdleSearch();
                /* After the movement animation changes on a standing ridden entity, keep the current
                 * corrections and skip world probes until the resume tick. */
                if(!limitCorrection&&tick<state.mountedProbeResumeTick){
                    foot.previousCorrection=foot.correction;foot.previousInward=foot.inward;continue;
                }
                if (foot.planted != null) {
                    /* A plant is revalidated once every 20 ticks, staggered by entity and leg. */
                    if (Math.floorMod(tick, 20) != Math.floorMod((long)e.getId() + i, 20)
                            || legPathClear(e, raw, foot.planted, foot.planted == foot.bendReferenceTarget ? foot : null)) continue;
                    if (logDiagnostics) System.out.println("[GROUND UNPLANT] id=" + e.getId() + " leg=" + LEGS[i][1] + " reason=BLOCKED_OR_UNREACHABLE target=" + foot.planted);
                    foot.rejectPlant(); /* Drop it and solve this tick's live floor. */
                }
                boolean idleSearch = !limitCorrection && !state.bodyMoving;
                /* Once the idle budget is spent, reuse the last selected surface instead of probing again. */
                boolean searchExhausted = idleSearch && foot.idleSearchAttempts >= 3;
                // Each attempt spends budget and schedules the next one 10 ticks later; between
                // attempts the foot holds its values.
                if (idleSearch && !searchExhausted) {
                    if (tick < foot.nextIdleSearchTick) {
                        foot.previousCorrection = foot.correction; foot.previousInward = foot.inward; continue;
                    }
                    foot.idleSearchAttempts++;
                    foot.nextIdleSearchTick = tick + 10;
                }
                if (searchExhausted && logDiagnostics) System.out.println("[GROUND IDLE LIMIT] id=" + e.getId() + " leg=" + LEGS[i][1] + " attempts=" + foot.idleSearchAttempts);
                /* How far the animation currently lifts this foot above its resting height, in world units. */
                double animatedLift = Math.max(0.0, (localY - foot.minimum) * model.scale());
                double baselineY = raw.tip().p().y() - animatedLift;
                // The probe spans from the lower of hip and bounding-box top, plus the above span,
                // down to the higher of entity feet and baseline, minus the below span. Example:
                // hip 66, box top 67, above 2, entity y 64, baseline 64.5 and below 6 give 68 down
                // to 58.5.
                double top = Math.min(raw.hip().p().y() + PROBE_ABOVE, e.getBoundingBox().maxY + PROBE_ABOVE);
                double bottom = Math.max(e.getY() - PROBE_BELOW, baselineY - PROBE_BELOW);
                ChainMath.V tip = raw.tip().p();
                // An exhausted search does not probe, so it keeps the previous refusal flag.
                if(!searchExhausted)foot.rejectedSurface=false;
                foot.nearest=null; foot.nearestError=Double.POSITIVE_INFINITY;
                // The stored surface may be NaN, which then counts as not found.
                double height = searchExhausted ? foot.selectedSurface : surfaceHeight(e, tip.x(), tip.z(), top, bottom, raw, baselineY, 0, limitCorrection, logDiagnostics, LEGS[i][1], foot);
                boolean found = Double.isFinite(height);
                // Offset that keeps the animated lift above the face. Example: a surface at 64.0
                // and a baseline of 64.5 give -0.49, so the target is 65.1 - 0.49 = 64.61.
                double desired = found ? height + .01 - baselineY : 0;
                if (limitCorrection) desired = Math.max(-MAX_HEIGHT_CORRECTION, Math.min(MAX_HEIGHT_CORRECTION, desired));
                double desiredInward = searchExhausted && found ? foot.requestedInward : 0;
                /* Without a surface under the tip, probe columns on the line toward the hip. */
                if (!searchExhausted && INWARD_SEARCHES > 0 && !found) {
                    double dx = raw.hip().p().x() - tip.x(), dz = raw.hip().p().z() - tip.z();
                    if (dx * dx + dz * dz > 1.0E-8) for (int search = 1; search <= INWARD_SEARCHES; search++) {
                        double fraction = (double)search / (INWARD_SEARCHES + 1);
                        double candidate = surfaceHeight(e, tip.x() + dx * fraction, tip.z() + dz * fraction, top, bottom, raw, baselineY, fraction, limitCorrection, logDiagnostics, LEGS[i][1], foot);
                        if (Double.isFinite(candidate)) { height = candidate; found = true; desired = height + .01 - baselineY; desiredInward = fraction; break; }
                    }
                }
                // A found surface discards the partial rescue point.
                if (found) foot.nearest = null;
                // A standing foot in probe mode pins to the rescue point.
                if (!limitCorrection && !found && foot.nearest != null && !state.bodyMoving) foot.planted = foot.nearest;
                // Used only without a surface, a rescue point or a refused face. The plan must
                // move something and have a clear path, plus a clear line when required. It is
                // marked resolved even when refused, so it is not retried until the search resets.
                if (idleSearch && !found && foot.nearest == null && !foot.rejectedSurface && fallbackHeight != 0) {
                    /* A standing foot plans its fallback once and keeps it until the idle search resets. */
                    if (!foot.idleFallbackResolved) {
                        Fallback fallback = planFallback(raw, e.getY() + fallbackHeight - baselineY, INWARD_SEARCHES);
                        ChainMath.V candidate = targetFor(raw, fallback.offset(), fallback.inward());
                        if((Math.abs(fallback.offset())>=.001||fallback.inward()>=.0001)&&
                            legPathClear(e,raw,candidate)&&(!clearFallbackPath||fallbackLineClear(e,candidate,raw.hip().p())))
                            foot.idleFallback=fallback;
                        foot.idleFallbackResolved=true;
                    }
                    if (foot.idleFallback != null) { desired = foot.idleFallback.offset(); desiredInward = foot.idleFallback.inward(); }
                } else if (!idleSearch && !found && !foot.rejectedSurface && fallbackHeight != 0) {
                    desired = e.getY() + fallbackHeight - baselineY;
                    if (limitCorrection) desired = Math.max(-MAX_HEIGHT_CORRECTION, Math.min(MAX_HEIGHT_CORRECTION, desired));
                    Fallback fallback = planFallback(raw, desired, INWARD_SEARCHES);
                    desired = fallback.offset(); desiredInward = fallback.inward();
                    // The line check runs at most once per 20 ticks and is cached in between.
                    if (clearFallbackPath) {
                        if (tick >= foot.fallbackNextCheck) {
                            foot.fallbackLineClear = fallbackLineClear(e, targetFor(raw, desired, desiredInward), raw.hip().p());
                            /* Next check on this entity and leg's own slot of the 20-tick schedule. */
                            long next = tick + 20;
                            // Example: id 5 and leg 1 give slot 6. At tick 100, next is 120, whose
                            // slot is 0, so the next check is at 126, where 126 % 20 = 6.
                            foot.fallbackNextCheck = next + Math.floorMod(Math.floorMod(e.getId() + i, 20)
                                - Math.floorMod(next, 20), 20);
                        }
                        // A blocked fallback line means no correction.
                        if (!foot.fallbackLineClear) { desired = 0; desiredInward = 0; }
                    }
                }
                if(!searchExhausted&&!limitCorrection&&!state.bodyMoving&&found){
                    /* Plant at the contact point, without the animated lift. */
                    ChainMath.V lifted=targetFor(raw,desired,desiredInward);
                    // Example continued: 64.61 - 0.6 puts the plant at 64.01, just above the face.
                    ChainMath.V contact=new ChainMath.V(lifted.x(),lifted.y()-animatedLift,lifted.z());
                    if(!foot.rejectedPlant(contact)&&legPathClear(e,raw,contact))foot.planted=contact;
                }
                if (DEBUG || logDiagnostics) System.out.println("[GROUND SAMPLE] id=" + e.getId() + " tick=" + tick + " leg=" + LEGS[i][1] + " movement=" + movementAnimation + " moving=" + state.bodyMoving + " rawTip=" + tip + " hip=" + raw.hip().p() + " knee=" + raw.knee().p() + " found=" + found + " baseline=" + baselineY + " lift=" + animatedLift + " desired=" + desired + " inward=" + desiredInward + " nearest=" + foot.nearest + " nearestError=" + foot.nearestError + " fallback=" + fallbackHeight
                    + " fallbackBlockedByRejectedGround=" + (!found && foot.rejectedSurface) + " requireClear=" + clearFallbackPath + " planted=" + foot.planted);
                /* Smooth the correction exponentially per tick, or jump straight to it when the speed is zero. */
                foot.selectedSurface = found ? height : Double.NaN;
                foot.requestedCorrection = desired;
                foot.requestedInward = desiredInward;
                // A speed of zero applies the target at once, with no per-tick smoothing.
                if (INTERPOLATION_SPEED <= 0) {
                    foot.inward = desiredInward; foot.previousInward = desiredInward;
                    foot.correction = desired; foot.previousCorrection = desired;
                } else {
                    foot.previousInward = consecutive ? foot.inward : 0;
                    foot.inward += (desiredInward - foot.inward) * SMOOTHING_PER_TICK;
                    if (!consecutive) foot.previousInward = foot.inward;
                    foot.previousCorrection = consecutive ? foot.correction : 0;
                    foot.correction += (desired-foot.correction) * SMOOTHING_PER_TICK;
                    if (!consecutive) foot.previousCorrection = foot.correction;
                }
            }
        }
        // Render time is counted in ticks, and the elapsed time is (difference) / 20 seconds,
        // clamped to 0..0.1. Example: 100.25 to 100.75 gives 0.025 s. A paused game freezes the
        // corrections.
        double renderTime=e.level().getGameTime()+partial;
        double seconds=Double.isNaN(state.renderTime)?1/60.0:Math.max(0,Math.min(.1,(renderTime-state.renderTime)/20.0));
        state.renderTime=renderTime;
        if(Minecraft.getInstance().isPaused())seconds=0;
        LinkedHashMap<String, BonePoseSupport.Angles> commands = new LinkedHashMap<>();
        for (int i = 0; i < poses.length; i++) {
            Raw raw = poses[i]; if (raw == null) continue;
            Foot foot = state.feet[i];
            double offset = Mth.lerp(partial, foot.previousCorrection, foot.correction);
            double inward = Mth.lerp(partial, foot.previousInward, foot.inward);
            // A changed plant forgets its bend side and settled flag.
            if(foot.planted!=foot.bendReferenceTarget){foot.bendReferenceTarget=foot.planted;foot.bendReferenceNormal=null;foot.plantSettled=false;}
            // The first match decides: the plant (strict, keeping its bend side), then the rescue
            // point (partial), then no correction for a negligible offset, then the standing
            // fallback case, and otherwise a partial solve toward the smoothed target.
            Correction corrected = foot.planted != null ? solveTarget(raw, foot.planted, false, null, foot)
                : foot.nearest != null ? solveTarget(raw, foot.nearest, true)
                : Math.abs(offset) < .001 && inward < .0001 ? null
                /* A standing foot without a surface only uses its planned idle fallback, with a full and clear solve. */
                : !limitCorrection && !state.bodyMoving && Double.isNaN(foot.selectedSurface) ? foot.idleFallback == null
                    ? null : solveTarget(raw, targetFor(raw, offset, inward), false, e, null)
                : solveTarget(raw, targetFor(raw, offset, inward), true);
            // Animated local rotations. The corrections are the solved locals times their inverse,
            // and a failed solve gives identity, easing back to the animation.
            ChainMath.Q rawHip=raw.parent().q().inverse().mul(raw.hip().q()),
                rawKnee=raw.hip().q().inverse().mul(raw.knee().q());
            ChainMath.Q desiredHipCorrection=corrected==null?ChainMath.Q.identity():corrected.hip().mul(rawHip.inverse()),
                desiredKneeCorrection=corrected==null?ChainMath.Q.identity():corrected.knee().mul(rawKnee.inverse());
            /*
             * A settled plant follows the solved correction directly; otherwise the correction turns
             * toward it at the interpolation speed.
             */
            if(foot.plantSettled){
                // A settled plant whose solve fails keeps its last corrections.
                if(corrected!=null){
                    state.hipCorrection[i]=desiredHipCorrection;
                    state.kneeCorrection[i]=desiredKneeCorrection;
                }
            }else if(seconds>0){
                state.hipCorrection[i]=interpolate(state.hipCorrection[i],desiredHipCorrection,seconds,INTERPOLATION_SPEED);
                state.kneeCorrection[i]=interpolate(state.kneeCorrection[i],desiredKneeCorrection,seconds,INTERPOLATION_SPEED);
            }
            // Settles once both applied corrections are within 0.05 degrees of the solve.
            if(foot.planted!=null&&corrected!=null&&!foot.plantSettled&&
                    degrees(state.hipCorrection[i].inverse().mul(desiredHipCorrection))<.05&&
                    degrees(state.kneeCorrection[i].inverse().mul(desiredKneeCorrection))<.05)
                foot.plantSettled=true;
            // Each leg writes commands under its hip and knee names, which define keeps distinct
            // across chains.
            ChainMath.V hipAngles=state.hipCorrection[i].angles(), kneeAngles=state.kneeCorrection[i].angles();
            commands.put(LEGS[i][1], new BonePoseSupport.Angles((float)hipAngles.x(), (float)hipAngles.y(), (float)hipAngles.z(), false, true));
            commands.put(LEGS[i][2], new BonePoseSupport.Angles((float)kneeAngles.x(), (float)kneeAngles.y(), (float)kneeAngles.z(), false, true));
            if (DEBUG || logDiagnostics) {
                ChainMath.V target = foot.planted != null ? foot.planted : foot.nearest != null ? foot.nearest : targetFor(raw, offset, inward);
                /* Predict the drawn tip from the applied hip and knee corrections. */
                ChainMath.Q hipWorld=raw.parent().q().mul(state.hipCorrection[i].mul(rawHip));
                // Rotates the animated offsets by the change in world rotation to predict the knee
                // and the tip.
                ChainMath.V kneePosition=raw.hip().p().add(hipWorld.mul(raw.hip().q().inverse()).rotate(raw.knee().p().sub(raw.hip().p())));
                ChainMath.Q kneeWorld=hipWorld.mul(state.kneeCorrection[i].mul(rawKnee));
                ChainMath.V predicted=kneePosition.add(kneeWorld.mul(raw.knee().q().inverse()).rotate(raw.tip().p().sub(raw.knee().p())));
                System.out.println("[GROUND RENDER] id=" + e.getId() + " tick=" + tick + " leg=" + LEGS[i][1] + " movement=" + state.movementAnimation
                    + " planted=" + foot.planted + " target=" + target + " predictedTip=" + predicted + " error=" + predicted.sub(target).length()
                    + " strictReachable=" + reachable(raw, target) + " solverAccepted=" + (corrected != null) + " speed=" + INTERPOLATION_SPEED
                    + " selectedSurface=" + foot.selectedSurface + " requestedCorrection=" + foot.requestedCorrection
                    + " appliedCorrection=" + offset + " previousCorrection=" + foot.previousCorrection + " currentCorrection=" + foot.correction);
            }
        }
        if (DEBUG || logDiagnostics) state.diagnosticTick = tick;
        // Recorded only after a full pass, so repeats of this frame skip the work.
        state.lastRequest = request;
        BonePoseSupport.setLayer(e, OWNER, commands);
    }
    /**
     * Converts a sampled bone frame's pivot and axes; null passes through.
     */
    static ChainMath.F ikFrame(GeckoRendererBoneFrame frame) {
        if (frame == null) return null;
        Vec3 p=frame.pivot(), x=frame.right(), y=frame.up(), z=frame.forward();
        return ChainMath.frame(new ChainMath.V(p.x,p.y,p.z),new ChainMath.V(x.x,x.y,x.z),new ChainMath.V(y.x,y.y,y.z),new ChainMath.V(z.x,z.y,z.z));
    }
}
