/*
 * Keeps a render-only yaw that turns toward a target by at most speed/20 degrees per tick and
 * blends the last two tick values for each frame. It reseeds from the baseline on first use, after
 * reset, on a world change, when time runs backwards, or after a gap over 5 ticks.
 */
package net.lanvirel.client;

import java.lang.ref.WeakReference;

/**
 * Render-only yaw that turns toward a target at a bounded angular rate,
 * stepped per tick and interpolated per frame.
 */
public final class VisualYaw {
    private WeakReference<Object> world;
    private long tick = Long.MIN_VALUE;
    private float previous;
    private float current;

    public static float wrap(float degrees) {
        degrees %= 360F;
        if (degrees >= 180F)
            degrees -= 360F;
        if (degrees < -180F)
            degrees += 360F;
        return degrees;
    }

    /**
     * Takes the short way round: from 170 to -170 the wrapped difference is 20, so maxChange 5
     * gives 175.
     */
    private static float step(float from, float to, float maxChange) {
        float difference = wrap(to - from);
        return wrap(from + Math.max(-maxChange, Math.min(maxChange, difference)));
    }

    public float sample(Object level, long now, float baseline, float target, float speed, float partial) {
        if (!Float.isFinite(baseline)) {
            baseline = 0F;
        }
        if (!Float.isFinite(target)) {
            target = baseline;
        }
        // Missing or non-positive speed becomes 180 degrees per second, which is 9 per tick.
        if (!Float.isFinite(speed) || speed <= 0F) {
            speed = 180F;
        }
        long elapsed = now - this.tick;
        if (this.world == null || this.world.get() != level || this.tick == Long.MIN_VALUE || elapsed < 0L
                || elapsed > 5L) {
            this.world = new WeakReference<>(level);
            this.tick = now;
            this.previous = this.current = wrap(baseline);
            // The seed tick already takes one step, so interpolation starts moving right away.
            this.current = step(this.previous, target, speed / 20F);
        } else if (elapsed > 0L) {
            this.previous = this.current;
            // Missed ticks widen the cap: speed 90 over 3 ticks allows 13.5 degrees.
            this.current = step(this.current, target, speed / 20F * elapsed);
            this.tick = now;
        }
        if (!Float.isFinite(partial)) {
            partial = 0F;
        }
        partial = Math.max(0F, Math.min(1F, partial));
        return wrap(this.previous + wrap(this.current - this.previous) * partial);
    }

    /**
     * Clearing world and tick forces the next sample to reseed from its baseline.
     */
    public void reset() {
        this.world = null;
        this.tick = Long.MIN_VALUE;
    }
}
