/*
 * Gives generated render code named storage scoped to a client level and a source entity: numbers,
 * strings, entity references, number lists and text lists, plus two tick-based claim gates. Every
 * public method first calls level(source); when that returns null, writes are dropped and reads
 * return a fixed fallback (the caller's fallback, 0, "", -1, false or a new empty list). Otherwise
 * the call forwards the level, the source and the name to one of the static stores below, adding
 * the level's m_46467_() value for the gates and the number store. Entity references are checked
 * when stored and again when read. The two list stores are reset whenever level finds f_91073_
 * null.
 */
package net.lanvirel.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/**
 * Render-only cache helpers for generated render code.
 *
 * <p>All values are scoped to the current client level and are only accessible from the
 * client thread. A source entity must be present on that level and not removed.
 */
public final class RenderCacheSupport {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private RenderCacheSupport() {
    }

    /**
     * Backs claim(), which always passes true as the gate's last argument.
     */
    private static final RenderParticleGate GATE = new RenderParticleGate();
    private static final RenderNumberCache NUMBERS = new RenderNumberCache();
    /**
     * Holder class: by Java class-initialisation rules, CACHE is created only when EntityValues is
     * first used, which is the first entity call that reaches it.
     */
    private static final class EntityValues {
        static final RenderEntityCache<Entity> CACHE = new RenderEntityCache<>();
    }
    private static final RenderIntervalGate INTERVALS = new RenderIntervalGate();
    private static final RenderStringCache STRINGS = new RenderStringCache();
    /**
     * The two list stores are the only ones level() resets; the other stores are never reset in
     * this class.
     */
    private static final RenderListCache<Double> NUMBER_LISTS = new RenderListCache<>();
    private static final RenderListCache<String> TEXT_LISTS = new RenderListCache<>();
    // Returns the active client level if called on the client thread and the source (if any) lives on it;
    // the list caches are reset once no level is loaded.
    private static ClientLevel level(Entity source) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level loaded, both list stores are reset on every call made in that state, not
        // just once; numbers, strings, entities and gates keep their contents.
        if (level == null) {
            NUMBER_LISTS.reset();
            TEXT_LISTS.reset();
            return null;
        }
        // Because && binds tighter than ||, a null source passes on the thread check alone, while
        // a non-null source must also have m_9236_() equal to this level and m_213877_() false.
        if (mc.m_18695_() && (source == null || source.m_9236_() == level && !source.m_213877_())) {
            return level;
        }
        return null;
    }

    /**
     * Short-circuiting means the gate is never consulted, and so records nothing, when there is no
     * level or m_91104_() is true; both cases return false.
     */
    public static boolean claim(Entity source, String name) {
        ClientLevel level = level(source);
        return level != null && !Minecraft.m_91087_().m_91104_()
                && GATE.claim(level, source, name, level.m_46467_(), true);
    }

    /**
     * The current m_46467_() value is stored alongside the number, which get() later uses when
     * previous is requested.
     */
    public static void set(Entity source, String name, double value) {
        ClientLevel level = level(source);
        if (level != null) NUMBERS.set(level, source, name, value, level.m_46467_());
    }

    /**
     * The fallback is returned unchanged when there is no level and is also handed to the store
     * for a missing name.
     */
    public static double get(Entity source, String name, double fallback, boolean previous) {
        ClientLevel level = level(source);
        return level == null ? fallback : NUMBERS.get(level, source, name, fallback, previous, level.m_46467_());
    }

    public static boolean has(Entity source, String name) {
        ClientLevel level = level(source);
        return level != null && NUMBERS.has(level, source, name);
    }

    public static void remove(Entity source, String name) {
        ClientLevel level = level(source);
        if (level != null) NUMBERS.remove(level, source, name);
    }

    /**
     * Clears only this source's number entries on the current level; strings, entities and lists
     * have their own clear methods.
     */
    public static void clear(Entity source) {
        ClientLevel level = level(source);
        if (level != null) NUMBERS.clear(level, source);
    }

    /**
     * A target that is null, has m_213877_() true or sits on another level is not skipped: null is
     * passed to set instead, so the call still reaches the store.
     */
    public static void setEntity(Entity source, String name, Entity target) {
        ClientLevel level = level(source);
        if (level == null) return;
        EntityValues.CACHE.set(level, source, name, target != null && !target.m_213877_() && target.m_9236_() == level ? target : null);
    }

    /**
     * A target valid when stored may later have m_213877_() true or move to another level, so it
     * is re-checked on read.
     */
    public static Entity getEntity(Entity source, String name) {
        ClientLevel level = level(source);
        if (level == null) return null;
        Entity target = EntityValues.CACHE.get(level, source, name);
        if (target != null && (target.m_213877_() || target.m_9236_() != level)) {
            // The stale entry is evicted so later reads return null without keeping the reference.
            EntityValues.CACHE.remove(level, source, name);
            return null;
        }
        return target;
    }

    public static void removeEntity(Entity source, String name) {
        ClientLevel level = level(source);
        if (level != null) EntityValues.CACHE.remove(level, source, name);
    }

    public static void clearEntities(Entity source) {
        ClientLevel level = level(source);
        if (level != null) EntityValues.CACHE.clear(level, source);
    }

    /**
     * Same level and m_91104_() checks as claim(); ticks is forwarded as a double, with its
     * meaning decided by the interval gate.
     */
    public static boolean claimInterval(Entity source, String name, double ticks) {
        ClientLevel level = level(source);
        return level != null && !Minecraft.m_91087_().m_91104_()
                && INTERVALS.claim(level, source, name, level.m_46467_(), ticks);
    }

    public static void setString(Entity source, String name, String value) {
        ClientLevel level = level(source);
        if (level != null) STRINGS.set(level, source, name, value);
    }

    /**
     * Returns fallback when there is no level; otherwise the store decides what a missing name
     * yields.
     */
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
        if (level != null) STRINGS.remove(level, source, name);
    }

    public static void clearStrings(Entity source) {
        ClientLevel level = level(source);
        if (level != null) STRINGS.clear(level, source);
    }

    public static void numberListAdd(Entity source, String name, double value) {
        ClientLevel level = level(source);
        if (level != null) NUMBER_LISTS.add(level, source, name, value);
    }

    /**
     * The index stays a double here; any conversion or range handling happens in the list store.
     */
    public static void numberListInsert(Entity source, String name, double index, double value) {
        ClientLevel level = level(source);
        if (level != null) NUMBER_LISTS.insert(level, source, name, index, value);
    }

    public static void numberListSet(Entity source, String name, double index, double value) {
        ClientLevel level = level(source);
        if (level != null) NUMBER_LISTS.set(level, source, name, index, value);
    }

    /**
     * 0 is both the no-level result and the default handed to the store.
     */
    public static double numberListGet(Entity source, String name, double index) {
        ClientLevel level = level(source);
        return level == null ? 0D : NUMBER_LISTS.get(level, source, name, index, 0D);
    }

    public static int numberListSize(Entity source, String name) {
        ClientLevel level = level(source);
        return level == null ? 0 : NUMBER_LISTS.size(level, source, name);
    }

    public static void numberListClear(Entity source, String name) {
        ClientLevel level = level(source);
        if (level != null) NUMBER_LISTS.clear(level, source, name);
    }

    public static void numberListRemoveIndex(Entity source, String name, double index) {
        ClientLevel level = level(source);
        if (level != null) NUMBER_LISTS.removeIndex(level, source, name, index);
    }

    /**
     * Built on indexOf, so it agrees with numberListIndexOf: true exactly when that would return 0
     * or more, and false with no level, where indexOf would give -1.
     */
    public static boolean numberListContains(Entity source, String name, double value) {
        ClientLevel level = level(source);
        return level != null && NUMBER_LISTS.indexOf(level, source, name, value) >= 0;
    }

    public static int numberListIndexOf(Entity source, String name, double value) {
        ClientLevel level = level(source);
        return level == null ? -1 : NUMBER_LISTS.indexOf(level, source, name, value);
    }

    public static boolean numberListHas(Entity source, String name) {
        ClientLevel level = level(source);
        return level != null && NUMBER_LISTS.has(level, source, name);
    }

    public static void numberListRemove(Entity source, String name) {
        ClientLevel level = level(source);
        if (level != null) NUMBER_LISTS.remove(level, source, name);
    }

    public static void numberListClearAll(Entity source) {
        ClientLevel level = level(source);
        if (level != null) NUMBER_LISTS.clearAll(level, source);
    }

    /**
     * With no level a new empty list is returned each time, so callers get an independent,
     * modifiable list.
     */
    public static ArrayList<Double> numberListList(Entity source, String name) {
        ClientLevel level = level(source);
        return level == null ? new ArrayList<>() : NUMBER_LISTS.list(level, source, name);
    }

    /**
     * The passed list is forwarded as-is; whether it is copied depends on the store.
     */
    public static void numberListReplace(Entity source, String name, List<Double> value) {
        ClientLevel level = level(source);
        if (level != null) NUMBER_LISTS.replace(level, source, name, value);
    }

    public static void textListAdd(Entity source, String name, String value) {
        ClientLevel level = level(source);
        if (level != null) TEXT_LISTS.add(level, source, name, value);
    }

    public static void textListInsert(Entity source, String name, double index, String value) {
        ClientLevel level = level(source);
        if (level != null) TEXT_LISTS.insert(level, source, name, index, value);
    }

    public static void textListSet(Entity source, String name, double index, String value) {
        ClientLevel level = level(source);
        if (level != null) TEXT_LISTS.set(level, source, name, index, value);
    }

    /**
     * The empty string is both the no-level result and the default handed to the store.
     */
    public static String textListGet(Entity source, String name, double index) {
        ClientLevel level = level(source);
        return level == null ? "" : TEXT_LISTS.get(level, source, name, index, "");
    }

    public static int textListSize(Entity source, String name) {
        ClientLevel level = level(source);
        return level == null ? 0 : TEXT_LISTS.size(level, source, name);
    }

    public static void textListClear(Entity source, String name) {
        ClientLevel level = level(source);
        if (level != null) TEXT_LISTS.clear(level, source, name);
    }

    public static void textListRemoveIndex(Entity source, String name, double index) {
        ClientLevel level = level(source);
        if (level != null) TEXT_LISTS.removeIndex(level, source, name, index);
    }

    /**
     * Built on indexOf, matching textListIndexOf, which returns -1 when there is no level.
     */
    public static boolean textListContains(Entity source, String name, String value) {
        ClientLevel level = level(source);
        return level != null && TEXT_LISTS.indexOf(level, source, name, value) >= 0;
    }

    public static int textListIndexOf(Entity source, String name, String value) {
        ClientLevel level = level(source);
        return level == null ? -1 : TEXT_LISTS.indexOf(level, source, name, value);
    }

    public static boolean textListHas(Entity source, String name) {
        ClientLevel level = level(source);
        return level != null && TEXT_LISTS.has(level, source, name);
    }

    public static void textListRemove(Entity source, String name) {
        ClientLevel level = level(source);
        if (level != null) TEXT_LISTS.remove(level, source, name);
    }

    public static void textListClearAll(Entity source) {
        ClientLevel level = level(source);
        if (level != null) TEXT_LISTS.clearAll(level, source);
    }

    /**
     * With no level a new empty list is returned, never a shared instance.
     */
    public static ArrayList<String> textListList(Entity source, String name) {
        ClientLevel level = level(source);
        return level == null ? new ArrayList<>() : TEXT_LISTS.list(level, source, name);
    }

    public static void textListReplace(Entity source, String name, List<String> value) {
        ClientLevel level = level(source);
        if (level != null) TEXT_LISTS.replace(level, source, name, value);
    }
}
