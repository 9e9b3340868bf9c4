/*
 * Static entry points that act on an entity's timed-animation clock when the entity implements
 * TimedAnimationAccess, and otherwise do nothing or return a neutral value. Each call normalises
 * the controller name the same way, and reads take the tick from timedNow.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.Entity;

public final class TimedAnimationProcedures {
	private static String controller(String value) {
		// Null or blank names share the controller "procedure"; others are trimmed, so " a " and
		// "a" address one controller.
		return value == null || value.isBlank() ? "procedure" : value.trim();
	}

	public static void start(Entity entity, String animation, String controller) {
		if (entity instanceof TimedAnimationAccess access)
			access.startTimedAnimation(animation, controller(controller));
	}

	public static void stop(Entity entity, String controller) {
		if (entity instanceof TimedAnimationAccess access)
			access.stopTimedAnimation(controller(controller));
	}

	public static boolean active(Entity entity, String controller) {
		return entity instanceof TimedAnimationAccess access
				&& access.timedClock().active(controller(controller), access.timedNow());
	}

	public static String animation(Entity entity, String controller) {
		if (entity instanceof TimedAnimationAccess access) {
			String key = controller(controller);
			TimedAnimationClock clock = access.timedClock();
			TimedAnimationClock.Entry entry = clock.get(key);
			long now = access.timedNow();
			if (entry != null && clock.active(key, now))
				return entry.animation();
		}
		// Also returned when nothing plays on the controller or its run has passed its duration.
		return "empty";
	}

	public static double elapsed(Entity entity, String controller) {
		return entity instanceof TimedAnimationAccess access
				? access.timedClock().elapsed(controller(controller), access.timedNow())
				: 0;
	}

	/**
	 * Exact playback time for the requested animation. A replacement on the same
	 * controller therefore cannot advance another animation's markers.
	 */
	public static double playbackTick(Entity entity, String animation, String controller) {
		if (!(entity instanceof TimedAnimationAccess access))
			return -1;
		String key = controller(controller);
		TimedAnimationClock clock = access.timedClock();
		TimedAnimationClock.Entry entry = clock.get(key);
		long now = access.timedNow();
		// -1 when the controller holds another animation or none, or has run past its duration;
		// otherwise the elapsed ticks clamped to the duration.
		return entry != null && entry.animation().equals(animation) && clock.active(key, now) ? clock.elapsed(key, now)
				: -1;
	}

	public static boolean crossed(Entity entity, String controller, double marker) {
		// Reports only when timedServer is true. The marker must be a whole number in 0..120000 so
		// the int cast is exact; 2.5 or NaN gives false.
		return entity instanceof TimedAnimationAccess access && access.timedServer() && Double.isFinite(marker)
				&& marker >= 0 && marker <= 120000 && marker == Math.floor(marker)
				&& access.timedClock().crossed(controller(controller), (int) marker, access.timedNow());
	}
}
