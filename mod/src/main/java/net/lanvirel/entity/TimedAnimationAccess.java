/*
 * Declares a clock, time, server flag and per-controller start, stop and no-op release hook.
 */
package net.lanvirel.entity;

public interface TimedAnimationAccess {
	TimedAnimationClock timedClock();
	long timedNow();
	boolean timedServer();
	boolean startTimedAnimation(String controller, String animation);
	void stopTimedAnimation(String controller);
	default void timedReleased(String controller) {}
}
