/*
 * Gives renderer code a static, client-thread-only front over several per-level caches and rate
 * gates, keyed by a source entity and a name. Every public method first calls level(source). When
 * that returns null, the method does nothing or returns a neutral result such as the fallback, 0,
 * -1, false or a new empty list. Otherwise it forwards the level and, for time-based calls, the
 * level's game time as the tick. The number, entity, list and gate classes each drop their state
 * when handed a different level, so values written in one world are not read back in another.
 */
package net.lanvirel.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class RenderCacheSupport {
	private RenderCacheSupport() {
	}

	// Returns the client level only on the client thread and for a live source in that level; drops list caches once no level is loaded.
	private static ClientLevel level(Entity source) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null) {
			// Only the list caches are reset here; the number, entity and gate caches instead
			// clear themselves when they next receive a level that differs from the one they hold.
			NUMBER_LISTS.reset();
			TEXT_LISTS.reset();
			return null;
		}
		// A null source is accepted and maps to the world-scoped entries of the backing caches. A
		// source that is removed or belongs to another level yields null, so callers fall back
		// instead of writing under a stale entity.
		return mc.isSameThread() && (source == null || source.level() == level && !source.isRemoved()) ? level : null;
	}

	public static boolean claim(Entity source, String name) {
		ClientLevel level = level(source);
		// Uses the particle gate in once-per-tick mode, so for one source and name this is true at
		// most once per game tick. Two calls at game time 40 give true then false, and a call at
		// 41 gives true again. While the game is paused it is always false.
		return level != null && !Minecraft.getInstance().isPaused() && GATE.claim(level, source, name, level.getGameTime(), true);
	}

	private static final RenderParticleGate GATE = new RenderParticleGate();
	private static final RenderNumberCache NUMBERS = new RenderNumberCache();

	public static void set(Entity source, String name, double value) {
		ClientLevel level = level(source);
		if (level != null)
			NUMBERS.set(level, source, name, value, level.getGameTime());
	}

	public static double get(Entity source, String name, double fallback, boolean previous) {
		ClientLevel level = level(source);
		// With previous set, this returns the value from before the latest write only when that
		// write happened in the current game tick; otherwise it returns the current value.
		return level == null ? fallback : NUMBERS.get(level, source, name, fallback, previous, level.getGameTime());
	}

	public static boolean has(Entity source, String name) {
		ClientLevel level = level(source);
		return level != null && NUMBERS.has(level, source, name);
	}

	public static void remove(Entity source, String name) {
		ClientLevel level = level(source);
		if (level != null)
			NUMBERS.remove(level, source, name);
	}

	public static void clear(Entity source) {
		ClientLevel level = level(source);
		if (level != null)
			NUMBERS.clear(level, source);
	}

	/**
	 * Holder class: the JVM's lazy class initialization creates its cache only when an entity
	 * method first touches EntityValues.
	 */
	private static final class EntityValues {
		static final RenderEntityCache<Entity> CACHE = new RenderEntityCache<>();
	}

	public static void setEntity(Entity source, String name, Entity target) {
		ClientLevel level = level(source);
		if (level == null)
			return;
		// A removed target, or one from another level, is passed on as null, which the entity
		// cache treats as removing the entry. Setting a dead entity therefore clears the name
		// rather than storing it.
		EntityValues.CACHE.set(level, source, name, target != null && !target.isRemoved() && target.level() == level ? target : null);
	}

	public static Entity getEntity(Entity source, String name) {
		ClientLevel level = level(source);
		if (level == null)
			return null;
		Entity target = EntityValues.CACHE.get(level, source, name);
		// The stored entity may have been removed or moved to another level since it was set. Such
		// an entry is dropped and null is returned, so a non-null result is always live and in the
		// current level.
		if (target != null && (target.isRemoved() || target.level() != level)) {
			EntityValues.CACHE.remove(level, source, name);
			return null;
		}
		return target;
	}

	public static void removeEntity(Entity source, String name) {
		ClientLevel level = level(source);
		if (level != null)
			EntityValues.CACHE.remove(level, source, name);
	}

	public static void clearEntities(Entity source) {
		ClientLevel level = level(source);
		if (level != null)
			EntityValues.CACHE.clear(level, source);
	}

	private static final RenderIntervalGate INTERVALS = new RenderIntervalGate();
	private static final RenderStringCache STRINGS = new RenderStringCache();

	/**
	 * The gate rounds ticks up and raises them to at least one, so 2.5 means every 3 game ticks.
	 * The result is false while paused or for a non-finite interval.
	 */
	public static boolean claimInterval(Entity source, String name, double ticks) {
		ClientLevel level = level(source);
		return level != null && !Minecraft.getInstance().isPaused() && INTERVALS.claim(level, source, name, level.getGameTime(), ticks);
	}

	public static void setString(Entity source, String name, String value) {
		ClientLevel level = level(source);
		if (level != null)
			STRINGS.set(level, source, name, value);
	}

	public static String getString(Entity source, String name, String fallback) {
		ClientLevel level = level(source);
		return level == null ? fallback : STRINGS.get(level, source, name, fallback);
	}

	public static boolean hasString(Entity source, String name) {
		ClientLevel level = level(source);
		return level != null && STRINGS.has(level, source, name);
	}

	public static void removeString(Entity source, String name) {
		ClientLevel level = level(source);
		if (level != null)
			STRINGS.remove(level, source, name);
	}

	public static void clearStrings(Entity source) {
		ClientLevel level = level(source);
		if (level != null)
			STRINGS.clear(level, source);
	}

	/**
	 * Numbers and texts use separate list cache instances, so a number list and a text list may
	 * share a name without clashing.
	 */
	private static final RenderListCache<Double> NUMBER_LISTS = new RenderListCache<>();
	private static final RenderListCache<String> TEXT_LISTS = new RenderListCache<>();

	public static void numberListAdd(Entity source, String name, double value) {
		ClientLevel level = level(source);
		if (level != null)
			NUMBER_LISTS.add(level, source, name, value);
	}

	/**
	 * The index is a double. Only a whole, non-negative value no larger than the list size is
	 * used, and a missing list is created only when inserting at index 0. Any other call is
	 * ignored.
	 */
	public static void numberListInsert(Entity source, String name, double index, double value) {
		ClientLevel level = level(source);
		if (level != null)
			NUMBER_LISTS.insert(level, source, name, index, value);
	}

	public static void numberListSet(Entity source, String name, double index, double value) {
		ClientLevel level = level(source);
		if (level != null)
			NUMBER_LISTS.set(level, source, name, index, value);
	}

	public static double numberListGet(Entity source, String name, double index) {
		ClientLevel level = level(source);
		// A missing list, a stored null, or an index that is fractional, non-finite or out of
		// range yields 0.0.
		if (level != null)
			return NUMBER_LISTS.get(level, source, name, index, 0.0).doubleValue();
		return 0;
	}

	public static int numberListSize(Entity source, String name) {
		ClientLevel level = level(source);
		if (level != null)
			return NUMBER_LISTS.size(level, source, name);
		return 0;
	}

	public static void numberListClear(Entity source, String name) {
		ClientLevel level = level(source);
		if (level != null)
			NUMBER_LISTS.clear(level, source, name);
	}

	public static void numberListRemoveIndex(Entity source, String name, double index) {
		ClientLevel level = level(source);
		if (level != null)
			NUMBER_LISTS.removeIndex(level, source, name, index);
	}

	public static boolean numberListContains(Entity source, String name, double value) {
		ClientLevel level = level(source);
		// Values are compared as primitive doubles with ==, so NaN is never found and -0.0 matches
		// 0.0.
		if (level != null)
			return NUMBER_LISTS.indexOf(level, source, name, value) >= 0;
		return false;
	}

	public static int numberListIndexOf(Entity source, String name, double value) {
		ClientLevel level = level(source);
		if (level != null)
			return NUMBER_LISTS.indexOf(level, source, name, value);
		return -1;
	}

	public static boolean numberListHas(Entity source, String name) {
		ClientLevel level = level(source);
		if (level != null)
			return NUMBER_LISTS.has(level, source, name);
		return false;
	}

	public static void numberListRemove(Entity source, String name) {
		ClientLevel level = level(source);
		if (level != null)
			NUMBER_LISTS.remove(level, source, name);
	}

	public static void numberListClearAll(Entity source) {
		ClientLevel level = level(source);
		if (level != null)
			NUMBER_LISTS.clearAll(level, source);
	}

	public static ArrayList<Double> numberListList(Entity source, String name) {
		ClientLevel level = level(source);
		// Returns the cache's own list, creating an empty entry if none exists, so changes to the
		// returned list change the stored one. Without a level, a detached empty list is returned
		// instead.
		if (level != null)
			return NUMBER_LISTS.list(level, source, name);
		return new ArrayList<>();
	}

	/**
	 * The elements are copied before the stored list is cleared, so passing the list from
	 * numberListList keeps its elements instead of emptying them.
	 */
	public static void numberListReplace(Entity source, String name, List<Double> value) {
		ClientLevel level = level(source);
		if (level != null)
			NUMBER_LISTS.replace(level, source, name, value);
	}

	public static void textListAdd(Entity source, String name, String value) {
		ClientLevel level = level(source);
		if (level != null)
			TEXT_LISTS.add(level, source, name, value);
	}

	public static void textListInsert(Entity source, String name, double index, String value) {
		ClientLevel level = level(source);
		if (level != null)
			TEXT_LISTS.insert(level, source, name, index, value);
	}

	public static void textListSet(Entity source, String name, double index, String value) {
		ClientLevel level = level(source);
		if (level != null)
			TEXT_LISTS.set(level, source, name, index, value);
	}

	public static String textListGet(Entity source, String name, double index) {
		ClientLevel level = level(source);
		if (level != null)
			return TEXT_LISTS.get(level, source, name, index, "");
		return "";
	}

	public static int textListSize(Entity source, String name) {
		ClientLevel level = level(source);
		if (level != null)
			return TEXT_LISTS.size(level, source, name);
		return 0;
	}

	public static void textListClear(Entity source, String name) {
		ClientLevel level = level(source);
		if (level != null)
			TEXT_LISTS.clear(level, source, name);
	}

	public static void textListRemoveIndex(Entity source, String name, double index) {
		ClientLevel level = level(source);
		if (level != null)
			TEXT_LISTS.removeIndex(level, source, name, index);
	}

	/**
	 * Text values are matched with equals.
	 */
	public static boolean textListContains(Entity source, String name, String value) {
		ClientLevel level = level(source);
		if (level != null)
			return TEXT_LISTS.indexOf(level, source, name, value) >= 0;
		return false;
	}

	public static int textListIndexOf(Entity source, String name, String value) {
		ClientLevel level = level(source);
		if (level != null)
			return TEXT_LISTS.indexOf(level, source, name, value);
		return -1;
	}

	public static boolean textListHas(Entity source, String name) {
		ClientLevel level = level(source);
		if (level != null)
			return TEXT_LISTS.has(level, source, name);
		return false;
	}

	public static void textListRemove(Entity source, String name) {
		ClientLevel level = level(source);
		if (level != null)
			TEXT_LISTS.remove(level, source, name);
	}

	public static void textListClearAll(Entity source) {
		ClientLevel level = level(source);
		if (level != null)
			TEXT_LISTS.clearAll(level, source);
	}

	public static ArrayList<String> textListList(Entity source, String name) {
		ClientLevel level = level(source);
		if (level != null)
			return TEXT_LISTS.list(level, source, name);
		return new ArrayList<>();
	}

	public static void textListReplace(Entity source, String name, List<String> value) {
		ClientLevel level = level(source);
		if (level != null)
			TEXT_LISTS.replace(level, source, name, value);
	}
}
