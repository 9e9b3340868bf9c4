package net.lanvirel.client;

import java.lang.ref.WeakReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Model rotation angles sampled once per tick and interpolated per frame,
 * plus a terrain-following pitch estimate.
 */
public final class UltimateModelRotation {
    /**
     * A position triple with a zero constant.
     */
    public record Pivot(double x, double y, double z) {
        public static final Pivot ZERO = new Pivot(0, 0, 0);
    }

    /** Rotation angles in degrees, plus a terrain pitch. */
    public record Angles(float pitch, float yaw, float roll, float terrainPitch) {
        public Angles(float pitch, float yaw, float roll) {
            this(pitch, yaw, roll, 0F);
        }

        public static final Angles ZERO = new Angles(0F, 0F, 0F);
    }

    private long tick = Long.MIN_VALUE;
    private WeakReference<Object> level = new WeakReference<>(null);
    private Angles previous = Angles.ZERO;
    private Angles current = Angles.ZERO;

    /** True when no sample has been taken yet for this world and tick. */
    public boolean needsSample(Object world, long now) {
        return this.level.get() != world || this.tick != now;
    }

    /**
     * Stores a new sample. The old one is kept for interpolation only when
     * this sample directly follows it in the same world.
     */
    public void sample(Object world, long now, double pitch, double yaw, double roll) {
        Angles next = new Angles(normalize(pitch), normalize(yaw), normalize(roll));
        // Interpolation starts from the old sample only when this tick directly follows it; after
        // a gap or world change both ends equal the new sample, so there is no sweep across the
        // gap. The MAX_VALUE check keeps tick + 1 from overflowing.
        this.previous = this.level.get() == world && this.tick != Long.MAX_VALUE && now == this.tick + 1L
                ? this.current
                : next;
        this.current = next;
        this.tick = now;
        this.level = new WeakReference<>(world);
    }

    public Angles angles(float partialTick, boolean interpolate) {
        if (!interpolate)
            return this.current;
        // Out-of-range partial ticks are clamped; NaN or infinity gives the current sample.
        float t = Float.isFinite(partialTick) ? Math.max(0F, Math.min(1F, partialTick)) : 1F;
        return new Angles(
                blend(this.previous.pitch, this.current.pitch, t),
                blend(this.previous.yaw, this.current.yaw, t),
                blend(this.previous.roll, this.current.roll, t));
    }

    /** Wraps degrees into [-180, 180); non-finite input gives 0. */
    public static float normalize(double degrees) {
        if (!Double.isFinite(degrees))
            return 0F;
        // Java's % keeps the sign of the dividend, so results lie in (-360, 360) before wrapping;
        // for example 540 gives 180, then -180.
        double normalized = degrees % 360D;
        if (normalized >= 180D)
            normalized -= 360D;
        else if (normalized < -180D)
            normalized += 360D;
        return (float) normalized;
    }

    private static float blend(float from, float to, float t) {
        // Blends along the shortest arc: from 170 to -170 goes through 180 rather than back
        // through 0.
        return normalize(from + normalize((double) to - from) * t);
    }

    // ----- terrain pitch -----

    private int terrainSampleTick = Integer.MIN_VALUE;
    private long lastKnownTerrainTick = Long.MIN_VALUE;
    private double lastKnownTerrainTarget;
    private float previousTerrainPitch;
    private float terrainPitch;

    /**
     * Updates the terrain pitch at most once per entity tick. Collider-only
     * raycasts find the ground below the entity and at a point ahead along its
     * body yaw; the height difference becomes a clamped, scaled pitch. If the
     * point ahead cannot be measured, the last target is held for up to 5
     * ticks before easing back to level.
     */
    public void sampleTerrainPitch(LivingEntity entity, Level world, long now, double distance,
            double mapMultiplier, double maxDegrees, double maxDegreesPerSecond, boolean collisionFallback) {
        int age = entity.tickCount;
        // Continuity needs the same world as the last angle sample and a tick count that has not
        // gone backwards; otherwise the pitch restarts from level.
        boolean continuous = this.level.get() == world
                && this.terrainSampleTick != Integer.MIN_VALUE && age >= this.terrainSampleTick;
        if (continuous && age == this.terrainSampleTick)
            return;
        float start = continuous ? this.terrainPitch : 0F;
        this.previousTerrainPitch = start;
        // Missed ticks are caught up, capped at 10 so a long gap does not over-ease.
        long elapsed = continuous ? Math.max(1L, Math.min(10L, (long) age - this.terrainSampleTick)) : 1L;
        this.terrainSampleTick = age;
        if (!continuous) {
            this.lastKnownTerrainTick = Long.MIN_VALUE;
        }
        double target = 0D;
        if (entity.isAlive() && distance > 0D && mapMultiplier > 0D && maxDegrees > 0D) {
            double yawRadians = Math.toRadians(entity.yBodyRot);
            double x = entity.getX();
            double y = entity.getY();
            double z = entity.getZ();
            // Minecraft yaw is 0 toward +Z and grows clockwise, so the forward point is (-sin,
            // cos) times distance.
            double aheadX = x - Math.sin(yawRadians) * distance;
            double aheadZ = z + Math.cos(yawRadians) * distance;
            // The forward probe spans distance above and below the ground, kept between 1 and 8
            // blocks.
            double vertical = Math.min(8D, Math.max(1D, distance));
            double below = terrainSurface(entity, world, x, z, y + 0.25D, y - 1D, false);
            // A grounded entity whose downward ray missed is treated as standing at its own y.
            if (!Double.isFinite(below) && entity.onGround())
                below = y;
            double above = Double.isFinite(below)
                    ? terrainSurface(entity, world, aheadX, aheadZ, below + vertical, below - vertical, collisionFallback)
                    : Double.NaN;
            if (Double.isFinite(above)) {
                double rise = above - below;
                target = Math.max(-maxDegrees, Math.min(maxDegrees,
                        Math.toDegrees(Math.atan2(rise, distance)) * mapMultiplier));
                this.lastKnownTerrainTarget = target;
                this.lastKnownTerrainTick = age;
            } else if (this.lastKnownTerrainTick != Long.MIN_VALUE && age - this.lastKnownTerrainTick <= 5L) {
                target = this.lastKnownTerrainTarget;
            }
        }
        /*
         * Ease exponentially toward the target for the elapsed ticks. A
         * positive maxDegreesPerSecond caps each update at one tick's worth.
         */
        double blend = 1.0D - Math.pow(0.65D, elapsed);
        double change = (target - this.previousTerrainPitch) * blend;
        if (maxDegreesPerSecond > 0D) {
            // Twenty ticks per second, so the cap is the per-tick share of the rate.
            double frameLimit = maxDegreesPerSecond / 20D;
            change = Math.max(-frameLimit, Math.min(frameLimit, change));
        }
        this.terrainPitch = this.previousTerrainPitch + (float) change;
    }

    public Angles withTerrainPitch(Angles angles, float partialTick) {
        float t = Float.isFinite(partialTick) ? Math.max(0F, Math.min(1F, partialTick)) : 1F;
        float pitch = this.previousTerrainPitch + (this.terrainPitch - this.previousTerrainPitch) * t;
        return new Angles(angles.pitch(), angles.yaw(), angles.roll(), pitch);
    }

    private static double terrainSurface(LivingEntity entity, Level world, double x, double z,
            double top, double bottom, boolean collisionFallback) {
        BlockPos column = BlockPos.containing(x, top, z);
        if (!world.hasChunkAt(column))
            return Double.NaN;
        Vec3 start = new Vec3(x, top, z);
        Vec3 end = new Vec3(x, bottom, z);
        BlockHitResult hit = world.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity));
        // With the fallback, a miss counts as ground at the bottom of the ray and a start inside a
        // block counts as the top.
        if (collisionFallback) {
            if (hit.getType() == HitResult.Type.MISS)
                return bottom;
            if (hit.isInside())
                return top;
        }
        // Only hits on the top face of a block give a surface height.
        if (hit.getType() != HitResult.Type.BLOCK || hit.isInside() || hit.getDirection() != Direction.UP)
            return Double.NaN;
        return hit.getLocation().y;
    }
}
