/*
 * Checks TimedAnimationClock's playback for each controller. A started animation's markers fire
 * exactly once each as ticks pass. An encode and decode round trip through TimedAnimationData
 * keeps that state without firing markers again. Bad starts and bad loaded entries are refused.
 */
package net.lanvirel.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class TimedAnimationClockTest {
	@Test
	void markerFiresOnceAndSurvivesSaveAndLoadWithoutRefiring() {
		TimedAnimationClock clock = new TimedAnimationClock();
		assertTrue(clock.start("slam", "main", 20, 100));
		// Started at tick 100: marker 0 fires at 100 only and marker 5 at 105 only. visualTime at
		// 107 with partial 0.4 is 107 - 100 + 0.4 = 7.4, and elapsed stops at the length of 20.
		assertTrue(clock.crossed("main", 0, 100));
		assertFalse(clock.crossed("main", 0, 101));
		assertFalse(clock.crossed("main", 5, 104));
		assertTrue(clock.crossed("main", 5, 105));
		assertFalse(clock.crossed("main", 5, 106));
		assertEquals(7.4, clock.visualTime("main", 107, 0.4f), 1e-6);
		assertEquals(20, clock.elapsed("main", 500));

		TimedAnimationClock loaded = new TimedAnimationClock();
		// Loaded at tick 110, the clock keeps marker 5 spent and fires marker 15 at 115.
		loaded.replace(TimedAnimationData.decode(TimedAnimationData.encode(clock)), 110);
		assertEquals(clock.get("main"), loaded.get("main"));
		assertFalse(loaded.crossed("main", 5, 111));
		assertTrue(loaded.crossed("main", 15, 115));
		assertTrue(loaded.start("slam", "main", 20, 120));
		assertTrue(loaded.get("main").playback() > clock.get("main").playback());
	}

	@Test
	void aStartAfterItsTicksMarkerCheckStillFiresTheTickZeroMarkerNextTick() {
		TimedAnimationClock clock = new TimedAnimationClock();
		assertFalse(clock.crossed("main", 0, 100));
		assertTrue(clock.start("slam", "main", 20, 100));
		assertTrue(clock.crossed("main", 0, 101));
		assertFalse(clock.crossed("main", 0, 102));
	}

	@Test
	void startAndLoadRejectBadEntriesAndCapControllers() {
		TimedAnimationClock clock = new TimedAnimationClock();
		assertFalse(clock.start("a", "main", 0, 0));
		assertFalse(clock.start("a", "main", 120001, 0));
		assertFalse(clock.start(" ", "main", 10, 0));
		// Thirty-two controllers fill the clock. Restarting one that is already in use still
		// works, and stopping c0 frees room for c32.
		for (int i = 0; i < 32; i++)
			assertTrue(clock.start("a", "c" + i, 10, 0));
		assertFalse(clock.start("a", "c32", 10, 0));
		assertTrue(clock.start("b", "c0", 10, 0));
		assertTrue(clock.stop("c0", 1));
		assertTrue(clock.start("a", "c32", 10, 1));

		assertEquals(List.of(), TimedAnimationData.decode("{broken"));
		assertEquals(List.of(), TimedAnimationData.decode("[{\"animation\":\"a\"}]"));
		TimedAnimationClock loaded = new TimedAnimationClock();
		loaded.replace(List.of(new TimedAnimationClock.Entry("a", "x", 0, 10, 0), new TimedAnimationClock.Entry("a", "y", 0, 10, 3)), 0);
		assertNull(loaded.get("x"));
		assertNotNull(loaded.get("y"));
	}
}
