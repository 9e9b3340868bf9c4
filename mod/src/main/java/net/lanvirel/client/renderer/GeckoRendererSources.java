/*
 * Gives client code a texture id string and per-bone coordinate frames for an entity by querying
 * the entity's registered renderer, and builds silent, AI-less preview entities from an entity
 * type id. A per-frame texture cache and bone cache are cleared by frame at each
 * RenderFrameEvent.Pre, and previewTick advances the preview entities on each
 * ClientTickEvent.Post. All state is static and unsynchronized, and work happens only on the
 * client thread. session() wipes every pool and cache once the loaded level differs from the one
 * last seen. The PREPARING sets stop re-entry on the same entity or key and cap nested preparation
 * at eight.
 */
package net.lanvirel.client.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.lanvirel.entity.GeckoPreviewEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT)
public final class GeckoRendererSources {
    /**
     * MAX_ENTITIES caps TEXTURES and BONES, MAX_PREVIEWS caps PREVIEWS, FAILED_PREVIEWS and
     * TEMPORARY, and MAX_BONES caps the entries in one sampled bone map, which includes the model
     * frame.
     */
    private static final int MAX_ENTITIES = 64, MAX_PREVIEWS = 128, MAX_BONES = 1024;
    /**
     * Held weakly so this class does not keep an unloaded level reachable; session() compares its
     * referent to the current level by identity.
     */
    private static WeakReference<Object> level = new WeakReference<>(null);
    /**
     * Keyed by identity, so Entity equals/hashCode are never consulted; entries, including cached
     * "default" results, live only until the next beginFrame.
     */
    private static final Map<Entity, String> TEXTURES = new IdentityHashMap<>();
    /**
     * The partial is stored so a cached sample is reused only for the exact same partial tick, and
     * a different partial in the same frame triggers a resample.
     */
    private record Sample(float partial, Map<String, GeckoRendererBoneFrame> bones) {}
    private static final Map<Entity, Sample> BONES = new IdentityHashMap<>();
    /**
     * An entity is in PREPARING while its bones are being sampled and in TEXTURE_PREPARING while
     * its texture is resolved; the combined size reaching 8 refuses further nested work.
     */
    private static final Set<Entity> PREPARING = Collections.newSetFromMap(new IdentityHashMap<>()),
            TEXTURE_PREPARING = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Access-ordered (third argument true), so each get moves its key to the end and the first key
     * in iteration is the least recently used, which is the one evicted when the map is full.
     */
    private static final Map<String, Entity> PREVIEWS = new LinkedHashMap<>(16, .75F, true);
    /**
     * Memoizes keys whose preview could not be built, so they are not retried until evicted or
     * until a level change clears the map.
     */
    private static final Map<String, Boolean> FAILED_PREVIEWS = new LinkedHashMap<>(16, .75F, true);
    private static final Set<String> PREVIEW_PREPARING = new HashSet<>();
    /**
     * Records whether the last seen level was non-null, so a reset still happens when the weak
     * reference has been collected and the client level is now null.
     */
    private static boolean hasLevel;
    /**
     * Incremented once per beginFrame, letting callers detect that a new render frame has started.
     */
    private static long frameSerial;
    /**
     * requestedBones and requestedEntity are set only for the span of a sampleIkBones call and
     * restored afterwards, so nested calls each see their own request.
     */
    private static Set<String> requestedBones;
    private static Entity requestedEntity;

    public static long frameSerial() { return frameSerial; }

    /** Samples only the named bones (and their ancestors) on the entity's live Gecko renderer. */
    static Map<String, GeckoRendererBoneFrame> sampleIkBones(Entity entity, float partial, Set<String> names) {
        // The sample bypasses the BONES cache because it holds only the requested subset; the same
        // eight-entry nesting cap and the same-entity re-entry guard as bones() apply.
        if (!session() || entity == null || !validPartial(partial)
                || entity.level() != Minecraft.getInstance().level || PREPARING.size() + TEXTURE_PREPARING.size() >= 8
                || !PREPARING.add(entity)) return Map.of();
        // The outer request is saved so that a nested call for another entity restores it in the
        // finally block.
        var previous = requestedBones; var previousEntity = requestedEntity;
        requestedBones = names; requestedEntity = entity;
        try {
            Object renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
            Map<String, GeckoRendererBoneFrame> result = sampleBones(renderer, entity, partial);
            return result == null ? Map.of() : result;
        } finally { requestedBones = previous; requestedEntity = previousEntity; PREPARING.remove(entity); }
    }

    /**
     * Returns null for any entity other than the one being IK-sampled, and selectedHierarchy and
     * collect treat null as "no filter, sample every bone".
     */
    public static Set<String> requestedBones(Entity entity) { return entity == requestedEntity ? requestedBones : null; }

    /**
     * Returns the identity set of every node whose subtree holds a named node, so collect can walk
     * from the roots down to the named bones and skip other branches; for example, roots
     * body(arm(hand), leg) with names {hand} give {body, arm, hand}. Null names return null.
     */
    public static <B> Set<B> selectedHierarchy(Iterable<B> roots, Set<String> names, Function<B, String> name, Function<B, ? extends Iterable<B>> children) {
        if (names == null) return null;
        Set<B> selected = Collections.newSetFromMap(new IdentityHashMap<>());
        for (B root : roots) selectBranch(root, names, name, children, selected, 0);
        return selected;
    }

    private static <B> boolean selectBranch(B bone, Set<String> names, Function<B, String> name,
                                            Function<B, ? extends Iterable<B>> children, Set<B> selected, int depth) {
        // Beyond depth 128 nothing is selected, which bounds recursion on very deep or cyclic
        // trees.
        if (depth > 128) return false;
        boolean wanted = names.contains(name.apply(bone));
        // The non-short-circuit |= makes every child be visited, so all matching siblings are
        // selected and not only the first.
        for (B child : children.apply(bone)) wanted |= selectBranch(child, names, name, children, selected, depth + 1);
        if (wanted) selected.add(bone);
        return wanted;
    }

    /** Advances the frame serial and drops the per-frame texture and bone caches. */
    public static void beginFrame() { frameSerial++; TEXTURES.clear(); BONES.clear(); PREPARING.clear(); TEXTURE_PREPARING.clear(); session(); }

    /** Resets all preview pools and caches when the client level changes. */
    public static void tick() { session(); }

    // Only usable on the client thread with a level loaded; everything is cleared whenever the level changes.
    private static boolean session() {
        Minecraft mc = Minecraft.getInstance();
        // Off-thread callers get false, so every public entry returns its default without touching
        // the unsynchronized maps.
        if (!mc.isSameThread()) return false;
        // The second clause covers a level that was non-null, whose weak reference has since been
        // collected, while the client level is now null, a case that makes the first comparison
        // null == null.
        if (level.get() != mc.level || hasLevel && mc.level == null) {
            TEMPORARY.clear();
            PREVIEWS.clear(); FAILED_PREVIEWS.clear(); PREVIEW_PREPARING.clear();
            TEXTURES.clear(); BONES.clear(); PREPARING.clear(); TEXTURE_PREPARING.clear();
            level = new WeakReference<>(mc.level); hasLevel = mc.level != null;
        }
        // Reports false when no level is loaded, even right after a reset.
        return mc.level != null;
    }

    /**
     * Resolves the entity's texture id as a string and caches it per frame by entity identity,
     * with "default" as the result for bad input, a foreign level, a missing or blank id, or a
     * thrown exception.
     */
    public static String textureEntity(Entity entity, float partial) {
        if (!session() || entity == null || !validPartial(partial)) return "default";
        if (entity.level() != Minecraft.getInstance().level) return "default";
        String cached = TEXTURES.get(entity); if (cached != null) return cached;
        // Cache size and nested preparation are capped; on overflow or re-entry the default is returned.
        if (TEXTURES.size() >= MAX_ENTITIES || PREPARING.size() + TEXTURE_PREPARING.size() >= 8 || !TEXTURE_PREPARING.add(entity)) return "default";
        String result = "default";
        try {
            Object renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
            if (renderer != null) result = textureFromRenderer(renderer, entity, partial);
            if (result == null || result.isBlank()) result = "default";
        } catch (RuntimeException ignored) { result = "default"; } finally { TEXTURE_PREPARING.remove(entity); }
        // "default" is cached too, so a failing renderer is not queried again for this entity
        // until the next frame.
        TEXTURES.put(entity, result); return result;
    }

    public static String textureType(String typeId, float partial) {
        // The texture comes from the shared cached preview entity for the type, not from any live
        // entity.
        if (!validPartial(partial)) return "default"; Entity p = previewEntity(typeId);
        return p == null ? "default" : textureEntity(p, partial);
    }

    public static Entity previewEntity(String typeId) { return previewLoop(typeId, ""); }

    public static Entity previewLoop(String typeId, String animation) { return previewLoop(typeId, animation, ""); }

    public static Entity previewLoop(String typeId, String animation, String instance) { return previewLoop(typeId, animation, instance, 1D); }

    /**
     * The scale is applied on every call, including cache hits, so the last caller's scale holds
     * for a preview shared by key.
     */
    public static Entity previewLoop(String typeId, String animation, String instance, double scale) {
        Entity entity = cachedPreview(typeId, animation, instance);
        if (entity instanceof GeckoPreviewEntity preview) {
            // Narrowing to float can overflow: a scale of 1e40 becomes Infinity, fails the
            // finiteness check and falls back to 1.
            float clean = (float) scale;
            preview.geckoSetPreviewScale(Float.isFinite(clean) && clean > 0F ? clean : 1F);
        }
        return entity;
    }

    private static Entity cachedPreview(String typeId, String animation, String instance) {
        instance = instance == null ? "" : instance.trim();
        // Over-long instance or type strings yield no preview at all rather than being truncated.
        if (instance.length() > 128) return null;
        if (!session() || typeId == null || typeId.length() > 256) return null;
        String key = typeId.trim().toLowerCase(Locale.ROOT); if (key.isEmpty()) return null;
        // A bare id gets the minecraft namespace, so " Pig " becomes "minecraft:pig"; assetKey
        // keeps this plain form for the registry lookup.
        if (!key.contains(":")) key = "minecraft:" + key; String assetKey = key;
        animation = animation == null ? "" : animation.trim(); if (animation.length() > 256) return null;
        // The instance length prefix keeps distinct pairs apart: instance "ab" with animation "c"
        // keys as "|2:abc", while "a" with "bc" keys as "|1:abc". Type "pig", instance "a" and
        // animation "walk" give "minecraft:pig|1:awalk".
        key += "|" + instance.length() + ":" + instance + animation; Entity cached = PREVIEWS.get(key);
        // A cached preview is reused only while not removed and still bound to the current client
        // level.
        if (cached != null && !cached.isRemoved() && cached.level() == Minecraft.getInstance().level) return cached;
        // Either the lookup missed or the entry was stale, so cached is cleared before a fresh
        // preview is built.
        if (cached != null) PREVIEWS.remove(key); cached = null;
        // A known failure returns at once, and PREVIEW_PREPARING caps concurrent creations at
        // eight and refuses a key already being created.
        if (FAILED_PREVIEWS.get(key) != null || PREVIEW_PREPARING.size() >= 8 || !PREVIEW_PREPARING.add(key)) return null;
        try {
            EntityType<?> type = lookupType(assetKey);
            if (type != null) cached = createPreview(type);
            if (cached == null) { failedPreview(key); return null; }
            // An animation name that the Gecko model does not bake is replaced by "" before
            // configuring.
            if (cached instanceof GeckoPreviewEntity preview) preview.geckoPreviewConfigure(previewAnimation(cached, animation));
            cached.setSilent(true);
            if (cached instanceof Mob mob) mob.setNoAi(true);
            // When full, the least recently used entry is evicted to make room.
            if (PREVIEWS.size() >= MAX_PREVIEWS) PREVIEWS.remove(PREVIEWS.keySet().iterator().next());
            PREVIEWS.put(key, cached); return cached;
        } catch (RuntimeException ignored) { failedPreview(key); return null; } finally { PREVIEW_PREPARING.remove(key); }
    }

    private static void failedPreview(String key) {
        // The failure memo is bounded the same way as PREVIEWS, evicting its least recently used
        // key.
        if (FAILED_PREVIEWS.size() >= MAX_PREVIEWS) FAILED_PREVIEWS.remove(FAILED_PREVIEWS.keySet().iterator().next());
        FAILED_PREVIEWS.put(key, Boolean.TRUE);
    }

    /** Ticks temporary and cached preview entities while the game is not paused. */
    private static void advancePreviews() {
        Minecraft mc = Minecraft.getInstance();
        // Nothing advances while paused, so preview animations freeze with the game.
        if (!session() || mc.isPaused()) return;
        advanceTemporaryPreviews();
        for (Entity e : PREVIEWS.values()) {
            // Only tickCount and hurtTime are advanced here; no full entity tick runs, so position
            // and AI state stay as configured.
            e.tickCount++;
            if (e instanceof LivingEntity le && le.hurtTime > 0) le.hurtTime--; // hurt flash decays once per tick
        }
    }

    /** Starts the hurt flash on a cached preview entity. */
    public static void flashPreviewHurt(Entity preview) {
        // Sets a ten-tick flash that advancePreviews decrements once per tick; only entities
        // currently held in PREVIEWS are affected, checked by a linear scan of its values.
        if (preview instanceof LivingEntity le && !le.isRemoved() && session() && PREVIEWS.containsValue(le)) le.hurtTime = 10;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String previewAnimation(Entity preview, String name) {
        // Returns the name only when the entity's renderer is a GeoEntityRenderer whose model has
        // a baked animation of that name; otherwise, including on an exception, it returns "".
        if (name.isEmpty()) return "";
        try {
            Object renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(preview);
            return renderer instanceof GeoEntityRenderer geo && geo.getGeoModel().getBakedAnimation((GeoAnimatable) preview, name) != null ? name : "";
        } catch (RuntimeException ignored) { return ""; }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static double previewAnimationLength(Entity preview, String name) {
        // Returns the baked animation length, or 0 for a missing animation or a non-Gecko
        // renderer; the length is later compared with tickCount as a count of ticks. Exceptions
        // propagate to showTemporaryPreview, which catches them.
        Object renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(preview);
        if (renderer instanceof GeoEntityRenderer geo) {
            Animation animation = geo.getGeoModel().getBakedAnimation((GeoAnimatable) preview, name);
            return animation == null ? 0D : animation.length();
        }
        return 0D;
    }

    /**
     * scope is compared by identity to pick which drawTemporaryPreviews caller draws the entry,
     * and startPartial shifts the lifetime so it counts from the partial tick at which it was
     * shown.
     */
    private record TemporaryPreview(Class<?> scope, Entity entity, double x, double y, double z, float yaw, float pitch,
                                    float roll, float scale, boolean glowing, double duration, float startPartial,
                                    int tint) {}
    /**
     * Callback that drawTemporaryPreviews invokes once for each live temporary preview in the
     * requested scope, passing the stored placement.
     */
    @FunctionalInterface public interface TemporaryPreviewRenderer {
        void draw(Entity entity, double x, double y, double z, float yaw, float pitch, float roll, float scale, boolean glowing);
    }
    /**
     * Unlike PREVIEWS, each entry owns a freshly created entity; the list is capped at
     * MAX_PREVIEWS and cleared on level change.
     */
    private static final List<TemporaryPreview> TEMPORARY = new ArrayList<>();

    public static void showTemporaryPreview(Class<?> scope, String typeId, String animation, boolean once,
                                            double ticks, double x, double y, double z, float yaw, float pitch,
                                            float roll, float scale, boolean glowing, float partial, int tint) {
        // Invalid input is dropped silently; ticks is checked only when once is false, because a
        // one-shot preview takes its duration from the animation length instead.
        if (!session() || TEMPORARY.size() >= MAX_PREVIEWS || typeId == null || typeId.length() > 256
                || animation == null || animation.length() > 256 || !Double.isFinite(x)
                || !Double.isFinite(y) || !Double.isFinite(z) || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                || !Float.isFinite(roll) || !Float.isFinite(scale) || scale <= 0 || !once && (!Double.isFinite(ticks) || ticks <= 0)) return;
        String key = typeId.trim().toLowerCase(Locale.ROOT); if (key.isEmpty()) return;
        if (!key.contains(":")) key = "minecraft:" + key; animation = animation.trim();
        try {
            EntityType<?> type = lookupType(key);
            Entity entity = type == null ? null : createPreview(type); if (entity == null) return;
            double duration = ticks;
            // Playing once needs an animation to take the length from, so an empty name with once
            // set adds nothing.
            if (animation.isEmpty()) { if (once) return; if (entity instanceof GeckoPreviewEntity preview) preview.geckoPreviewConfigure(""); }
            else { if (!(entity instanceof GeckoPreviewEntity preview)) return;
                // Named animations are accepted only on GeckoPreviewEntity instances with a baked
                // animation of positive finite length.
                double length = previewAnimationLength(entity, animation); if (!Double.isFinite(length) || length <= 0) return;
                // For example, a 40-tick animation shown once lives 40 ticks, whatever ticks was
                // passed.
                if (once) duration = length;
                preview.geckoPreviewConfigure(animation); preview.geckoSetPreviewOneShot(once);
            }
            entity.setSilent(true); if (entity instanceof Mob mob) mob.setNoAi(true);
            // Copying the current position into the old one makes interpolation at any partial
            // tick resolve to the given point.
            entity.setPos(x, y, z); entity.setOldPosAndRot();
            TEMPORARY.add(new TemporaryPreview(scope, entity, x, y, z, yaw, pitch, roll, scale, glowing, duration, partial, tint));
        } catch (RuntimeException ignored) {}
    }

    /**
     * An entry is drawn while tickCount + partial - startPartial stays below duration; with
     * startPartial 0.5 and duration 20, tickCount 19 at partial 0.6 gives 19.1 and is drawn, and
     * tickCount 20 at partial 0.5 gives 20 and is skipped.
     */
    public static void drawTemporaryPreviews(Class<?> scope, float partial, TemporaryPreviewRenderer renderer) {
        if (!session()) return;
        for (TemporaryPreview p : TEMPORARY) {
            if (p.scope() != scope || (double) p.entity().tickCount + partial - p.startPartial() >= p.duration()) continue;
            // The previous EntityTint.draw value is restored in finally, so one preview's tint
            // cannot leak into later draws even if the renderer throws.
            int old = EntityTint.draw; try {
                EntityTint.draw = EntityTint.multiply(old, p.tint());
                renderer.draw(p.entity(), p.x(), p.y(), p.z(), p.yaw(), p.pitch(), p.roll(), p.scale(), p.glowing());
            } finally { EntityTint.draw = old; }
        }
    }

    private static void advanceTemporaryPreviews() {
        // Advances each entity by one tick and removes it once tickCount reaches duration +
        // startPartial; with duration 20 and startPartial 0.5 it is removed when tickCount becomes
        // 21.
        TEMPORARY.removeIf(p -> ++p.entity().tickCount >= p.duration() + p.startPartial());
    }

    private GeckoRendererSources() {}

    /** Clears the per-frame resolver caches at the client frame boundary. */
    @SubscribeEvent public static void frame(RenderFrameEvent.Pre event) { beginFrame(); }

    /**
     * Running tick() first ensures a level change clears the pools before any preview is advanced.
     */
    @SubscribeEvent public static void previewTick(ClientTickEvent.Post event) { tick(); advancePreviews(); }

    /**
     * Returns the entity's sampled bone map, cached per frame and per partial tick, or an empty
     * map when input is invalid, the entity is in another level, limits are hit, or sampling
     * throws.
     */
    private static Map<String, GeckoRendererBoneFrame> bones(Entity entity, float partial) {
        if (!session() || entity == null || !validPartial(partial) || entity.level() != Minecraft.getInstance().level) return Map.of();
        Sample cached = BONES.get(entity); if (cached != null && cached.partial() == partial) return cached.bones();
        // As && binds tighter than ||, a full cache refuses only entities with no entry yet; an
        // entity cached at another partial may still be resampled and replaced.
        if (BONES.size() >= MAX_ENTITIES && cached == null || PREPARING.size() + TEXTURE_PREPARING.size() >= 8 || !PREPARING.add(entity)) return Map.of();
        Map<String, GeckoRendererBoneFrame> result = Map.of();
        try {
            Object renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
            result = sampleBones(renderer, entity, partial); if (result == null) result = Map.of();
        } catch (RuntimeException ignored) { result = Map.of(); } finally { PREPARING.remove(entity); }
        // Empty results are cached too, so a failing renderer is not retried at this partial until
        // the next frame or invalidate.
        BONES.put(entity, new Sample(partial, result)); return result;
    }

    /**
     * Maps the local origin and the three unit axes through the current pose matrix; the axes are
     * stored as differences from the mapped origin, so they carry rotation and scale but not
     * translation. A pure translation by (0,1,0) gives origin + (0,1,0) with axes (1,0,0), (0,1,0)
     * and (0,0,1).
     */
    public static GeckoRendererBoneFrame modelFrame(PoseStack pose, Vec3 origin) {
        var m = pose.last().pose();
        var p = m.transformPosition(new Vector3f()); var x = m.transformPosition(new Vector3f(1, 0, 0));
        var y = m.transformPosition(new Vector3f(0, 1, 0)); var z = m.transformPosition(new Vector3f(0, 0, 1));
        return new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
    }

    /**
     * The model frame is stored in the same map as the bone frames, under this key.
     */
    public static final String MODEL_FRAME = "\0";
    /**
     * Drops the cached sample so the next lookup for this entity in the same frame samples again.
     */
    public static void invalidate(Entity entity) { BONES.remove(entity); }

    /**
     * Uses the whole-model frame, or the yaw-only fallback, to turn a local point into a
     * coordinate; YAW, PITCH and ROLL return frame angles, Y and Z pick those axes, and any other
     * component reads X. Non-finite input or output yields 0.
     */
    public static double modelValue(Entity entity, String component, double x, double y, double z, float partial) {
        if (entity == null || !session() || entity.level() != Minecraft.getInstance().level || !validPartial(partial) || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return 0D;
        GeckoRendererBoneFrame frame = bones(entity, partial).get(MODEL_FRAME); if (frame == null) frame = fallback(entity, partial);
        if (component.equals("YAW") || component.equals("PITCH") || component.equals("ROLL")) return frame.angle(component);
        Vec3 point = frame.point(x, y, z, true);
        double v = component.equals("Y") ? point.y : component.equals("Z") ? point.z : point.x;
        return Double.isFinite(v) ? v : 0D;
    }

    public static boolean hasBone(Entity entity, String bone, float partial) {
        // The name is trimmed; false for non-Gecko renderers and for bones skipped by the
        // MAX_BONES cap or a non-finite frame.
        return bone != null && bone.length() <= 256 && bones(entity, partial).containsKey(bone.trim());
    }

    /**
     * With rotate, the result is pivot + right*x + up*y + forward*z on the chosen axis, otherwise
     * pivot plus the raw offset; a missing bone falls back to the entity's yaw frame. With pivot
     * (10,64,5), right (0,0,1), forward (-1,0,0) and offset (1,0,0), rotate gives x = 10 and z =
     * 6, while without rotate x is 11.
     */
    public static double value(Entity entity, String bone, String component, double x, double y, double z, boolean rotate, float partial) {
        if (entity == null || !session() || entity.level() != Minecraft.getInstance().level || !validPartial(partial) || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return 0D;
        GeckoRendererBoneFrame frame = bone == null || bone.length() > 256 ? null : bones(entity, partial).get(bone.trim());
        if (frame == null) frame = fallback(entity, partial);
        if (component.equals("YAW") || component.equals("PITCH") || component.equals("ROLL")) return frame.angle(component);
        double v = component.equals("Y") ? frame.pivot().y + (rotate ? frame.right().y * x + frame.up().y * y + frame.forward().y * z : y)
                : component.equals("Z") ? frame.pivot().z + (rotate ? frame.right().z * x + frame.up().z * y + frame.forward().z * z : z)
                : frame.pivot().x + (rotate ? frame.right().x * x + frame.up().x * y + frame.forward().x * z : x);
        return Double.isFinite(v) ? v : 0D;
    }

    /**
     * Accepts only [0, 1]; NaN fails every comparison and is rejected as well.
     */
    private static boolean validPartial(float partial) { return Float.isFinite(partial) && partial >= 0F && partial <= 1F; }

    /**
     * Built from yaw alone, ignoring pitch and roll: yaw 0 gives right (1,0,0) and forward
     * (0,0,1), and yaw 90 gives right (0,0,1) and forward (-1,0,0).
     */
    private static GeckoRendererBoneFrame fallback(Entity entity, float partial) {
        double yaw = Math.toRadians(entity.getYRot()); double c = Math.cos(yaw), s = Math.sin(yaw);
        return new GeckoRendererBoneFrame(origin(entity, partial), new Vec3(c, 0, s), new Vec3(0, 1, 0), new Vec3(-s, 0, c));
    }

    /**
     * Interpolates linearly from the previous tick's position to the current one, so a partial of
     * 0 gives the old position and 1 the current one.
     */
    public static Vec3 origin(Entity entity, float partial) {
        return new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()));
    }

    /**
     * Clamped so the value always passes validPartial.
     */
    public static float partial() { return Mth.clamp(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false), 0F, 1F); }

    /**
     * Parsing can throw for malformed ids; both callers run it inside a RuntimeException catch.
     */
    private static EntityType<?> lookupType(String key) { return BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(key)).orElse(null); }
    /**
     * The new entity is not spawned here and may be null, which callers treat as failure.
     */
    private static Entity createPreview(EntityType<?> type) { return type.create(Minecraft.getInstance().level, EntitySpawnReason.COMMAND); }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String textureFromRenderer(Object erased, Entity entity, float partial) {
        // A renderer implementing GeckoRendererTextureSource takes priority; otherwise the Gecko
        // model's texture, then the living renderer's texture location, is used, and any other
        // renderer gives "default".
        if (erased instanceof GeckoRendererTextureSource source) return source.geckoRendererTexture(entity, partial);
        EntityRenderer renderer = (EntityRenderer) erased;
        EntityRenderState state = renderer.createRenderState(entity, partial);
        if (erased instanceof GeoEntityRenderer geo) { Identifier id = geo.getGeoModel().getTextureResource(state); return id == null ? "default" : id.toString(); }
        if (erased instanceof LivingEntityRenderer living) { Identifier id = living.getTextureLocation((LivingEntityRenderState) state); return id == null ? "default" : id.toString(); }
        return "default";
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Map<String, GeckoRendererBoneFrame> sampleBones(Object erased, Entity entity, float partial) {
        // Only GeoEntityRenderer is sampled; a fresh render state and empty pose stack rebuild the
        // render pass with a blank camera state, so the entity's actual on-screen draw is left
        // untouched.
        if (erased instanceof GeoEntityRenderer geo) {
            EntityRenderState state = geo.createRenderState(entity, partial);
            PoseStack pose = new PoseStack();
            RenderPassInfo pass = RenderPassInfo.create(geo, state, pose, new CameraRenderState(), false);
            if (pass.model().isMissingno()) return Map.of();
            // Applies the same scale and pose adjustment a normal render would, so the model frame
            // and bone frames include them.
            geo.scaleModelForRender(pass, 1F, 1F); geo.adjustRenderPose(pass);
            Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
            Vec3 origin = new Vec3(state.x, state.y, state.z);
            GeckoRendererBoneFrame model = modelFrame(pose, origin);
            // The model frame is captured before any bone transform is pushed; a non-finite frame
            // is dropped, so modelValue then uses the fallback.
            if (model.finite()) result.put(MODEL_FRAME, model);
            // Bones are collected inside GeckoLib's posed render pass so they carry the current animation pose.
            Set<String> requested = requestedBones(entity);
            // Selection is null when all bones are wanted; otherwise only ancestors of the
            // requested bones are walked.
            Set<GeoBone> selected = selectedHierarchy(Arrays.asList(pass.model().topLevelBones()), requested, bone -> bone.name(), bone -> Arrays.asList(bone.children()));
            pass.renderPosed(() -> { for (GeoBone root : pass.model().topLevelBones()) {
                // Stops starting new roots once the bone cap is reached.
                if (result.size() >= MAX_BONES) break; collect(pass, pose, root, origin, result, 0, requested, selected); } });
            return Map.copyOf(result);
        }
        return Map.of();
    }

    private static void collect(RenderPassInfo<?> pass, PoseStack pose, GeoBone bone, Vec3 origin,
                                Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        // Returns before pushing any pose, so a skipped branch, whether over the cap, past depth
        // 128 or unselected, leaves the stack balanced.
        if (result.size() >= MAX_BONES || depth > 128 || selected != null && !selected.contains(bone)) return;
        pose.pushPose(); try {
            // Apply this bone's transform; children inherit it through the pushed pose.
            RenderUtil.prepMatrixForBone(pose, bone);
            // Ancestors on the selected path still apply their transforms but record a frame only
            // if requested themselves.
            if (requested == null || requested.contains(bone.name())) {
                // The pivot translation goes on an inner pose, so it shapes this bone's frame but
                // is popped before the children inherit the parent transform.
                pose.pushPose(); try { bone.translateToPivotPoint(pose);
                    var m = pose.last().pose();
                    var p = m.transformPosition(new Vector3f()); var x = m.transformPosition(new Vector3f(1, 0, 0));
                    var y = m.transformPosition(new Vector3f(0, 1, 0)); var z = m.transformPosition(new Vector3f(0, 0, 1));
                    GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
                            new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                            new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                    if (frame.finite()) result.put(bone.name(), frame);
                } finally { pose.popPose(); }
            }
            // Children see this bone's transform, which is still pushed, and the walk stops early
            // when the cap is hit, with the outer finally popping the pose.
            for (GeoBone child : bone.children()) { if (result.size() >= MAX_BONES) return; collect(pass, pose, child, origin, result, depth + 1, requested, selected); }
        } finally { pose.popPose(); }
    }
}
