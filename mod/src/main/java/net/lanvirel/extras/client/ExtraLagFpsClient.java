package net.lanvirel.extras.client;

// Intentionally empty hook.
public final class ExtraLagFpsClient {
    /**
     * Does nothing, so calls have no effect.
     */
    public static void sample() {
    }
}
