/*
 * Checks MovementAnimationClock. sample turns a tick into animation time scaled by a factor: it
 * carries the time forward across factor changes within one clip and restarts it for a new clip.
 * factor derives that scale from the movement inputs and caps it at 16.
 */
package net.lanvirel.client.animation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MovementAnimationClockTest {
	@Test
	void scaledTimeContinuesAcrossFactorChangesAndRestartsOnNewClip() {
		MovementAnimationClock clock = new MovementAnimationClock();
		assertEquals(20.0, clock.sample(10, "walk", 2, false), 1e-9);
		// Same clip, so time carries on from 20 at tick 10: 20 + 1 × 1 = 21, then 21 + 1 × 3 = 24.
		assertEquals(21.0, clock.sample(11, "walk", 1, false), 1e-9);
		assertEquals(24.0, clock.sample(12, "walk", 3, false), 1e-9);
		// The new clip "run" restarts the time: 3 ticks × 2 = 6.
		assertEquals(6.0, clock.sample(3, "run", 2, false), 1e-9);
		// With the flag true, the sample is the raw tick, 5.
		assertEquals(5.0, clock.sample(5, "run", 2, true), 1e-9);
		assertEquals(5.0, clock.sample(5, "run", -1, false), 1e-9);
	}

	@Test
	void factorIsSpeedTimesCyclesCappedAtSixteen() {
		assertEquals(1.0, MovementAnimationClock.factor(0.3, 5, 0.4, false, 2), 1e-9);
		assertEquals(Math.sqrt(0.5) * 2, MovementAnimationClock.factor(0.3, 0.5, 0.4, true, 2), 1e-9);
		assertEquals(16.0, MovementAnimationClock.factor(100, 0, 0, false, 1), 1e-9);
		assertEquals(1.0, MovementAnimationClock.factor(Double.NaN, 0, 0, false, 1), 1e-9);
	}
}
