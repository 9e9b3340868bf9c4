/*
 * Turns screen-effect selections into Minecraft post effects on the game renderer and clears them
 * again, keeping static state that records which effect this class applied (owned), the last
 * normalized selection (requested) and a selection that failed (failed), so that repeated calls
 * are cheap. A selection passes through normalize, then effectId, then a resource check through
 * resourceId, before apply sets it. session resets all of this state when the client level
 * changes. tick runs on each client tick: it drops ownership once another effect replaces ours and
 * keeps phosphorHistory on the live phosphor chain, destroying history buffers that are no longer
 * used.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import net.lanvirel.mixin.GeckoRendererHistoryAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies Minecraft screen-effect ids through the standard {@code GameRenderer} surface. The public
 * entry points do nothing off the main thread.
 */
@EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT)
public final class GeckoRendererEffects {
    private GeckoRendererEffects() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("GeckoRenderer/Effects");
    /**
     * Held weakly and compared by identity in session, so the state belongs to a single level
     * object.
     */
    private static WeakReference<Object> level = new WeakReference<>(null);
    private static String owned;
    /**
     * When failed equals requested, set returns early for that same selection instead of retrying
     * it on every call.
     */
    private static String requested;
    private static String failed;
    private static final String[] PRESETS = {"phosphor", "desaturate", "grayscale", "invert", "sepia"};

    /**
     * Null, blank or "none" in any case give ""; " Sepia " and "minecraft:shaders/post/sepia.json"
     * both give "lanvirel:geckorenderer/sepia", and any other text is only trimmed, keeping its
     * case.
     */
    private static String normalize(String value) {
        if (value == null)
            return "";
        String name = value.trim();
        String preset = name.toLowerCase(Locale.ROOT);
        if (preset.equals("none") || preset.isEmpty())
            return "";
        for (String option : PRESETS)
            if (preset.equals(option) || preset.equals("minecraft:shaders/post/" + option + ".json"))
                return "lanvirel:geckorenderer/" + option;
        // Anything else is taken as a full effect id.
        return name;
    }

    private static void session(Minecraft mc) {
        // set and current return before calling this when the level is null, so the null-level
        // branch is reached from tick, which drops leftover state after leaving a world.
        if (level.get() != mc.level || mc.level == null && (owned != null || requested != null)) {
            releaseHistory();
            level = new WeakReference<>(mc.level);
            requested = null;
            owned = null;
            failed = null;
        }
    }

    /** Applies a requested effect, or clears Lanvirel's previous effect only while it remains active. */
    public static void set(String selection) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isSameThread() || mc.level == null)
            return;
        session(mc);
        String next = normalize(selection);
        String current = currentId(mc);
        // Skips work when the same selection already failed, or when it is already applied by us
        // and still active.
        if (next.equals(requested) && (next.equals(failed) || owned != null && owned.equals(current)))
            return;
        // A different selection clears the failure mark so it gets one fresh attempt.
        if (!next.equals(requested))
            failed = null;
        requested = next;
        if (!current.isEmpty() && !current.equals(owned)) {
            // An effect this class did not set is active; leave it in place.
            releaseHistory();
            owned = null;
            return;
        }
        // An empty request removes the effect only if ours is the one showing.
        if (next.isEmpty()) {
            if (owned != null && owned.equals(current))
                clear(mc);
            owned = null;
            return;
        }
        try {
            Identifier id = effectId(next);
            // Checks the file that resourceId maps to: lanvirel:geckorenderer/sepia becomes
            // lanvirel:post_effect/geckorenderer/sepia.json.
            if (mc.getResourceManager().getResource(resourceId(id)).isEmpty()) {
                LOGGER.warn("Screen effect resource is missing: {}", next);
                failed = next;
                return;
            }
            // apply is skipped when the id is already current; either way, ownership is taken only
            // after reading back the renderer's id, and a mismatch counts as a failure.
            if (id.toString().equals(current) || apply(mc, id)) {
                if (id.toString().equals(currentId(mc))) {
                    owned = id.toString();
                } else {
                    failed = next;
                    owned = null;
                }
            } else {
                failed = next;
            }
        } catch (IllegalArgumentException exception) {
            // A malformed identifier is rejected.
            LOGGER.warn("Invalid screen effect identifier: {}", next);
            failed = next;
        }
    }

    /** Returns Minecraft's active post effect id, or an empty string when there is none. */
    public static String current() {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isSameThread() || mc.level == null)
            return "";
        session(mc);
        return currentId(mc);
    }

    private static String currentId(Minecraft mc) {
        Identifier id = mc.gameRenderer.currentPostEffect();
        return id == null ? "" : id.toString();
    }

    /**
     * Example: minecraft:shaders/post/invert.json gives minecraft:invert, and
     * lanvirel:geckorenderer/sepia stays unchanged.
     */
    private static Identifier effectId(String name) {
        Identifier id = Identifier.parse(name);
        String path = id.getPath();
        // Strip a resource-path prefix and the .json suffix to get the bare effect id.
        if (path.startsWith("shaders/post/"))
            path = path.substring("shaders/post/".length());
        else if (path.startsWith("post_effect/"))
            path = path.substring("post_effect/".length());
        if (path.endsWith(".json"))
            path = path.substring(0, path.length() - ".json".length());
        return Identifier.fromNamespaceAndPath(id.getNamespace(), path);
    }

    private static Identifier resourceId(Identifier id) {
        return Identifier.fromNamespaceAndPath(id.getNamespace(), "post_effect/" + id.getPath() + ".json");
    }

    /**
     * Reaches the phosphor chain's history targets through the mixin accessor, frees each buffer,
     * empties the map and forgets the chain; it runs before any switch or reset so no buffers are
     * left orphaned.
     */
    private static void releaseHistory() {
        if (phosphorHistory != null) {
            Map<Identifier, RenderTarget> targets = ((GeckoRendererHistoryAccess) phosphorHistory).geckoRendererHistory();
            targets.values().forEach(RenderTarget::destroyBuffers);
            targets.clear();
            phosphorHistory = null;
        }
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Unlike set, this runs with no level loaded so that session can reset.
        if (!mc.isSameThread())
            return;
        session(mc);
        if (owned != null && !owned.equals(currentId(mc))) {
            // Something else replaced the active effect.
            releaseHistory();
            owned = null;
        }
        if (phosphorHistory != null && "lanvirel:geckorenderer/phosphor".equals(owned) && owned.equals(currentId(mc))) {
            // Minecraft can reload or replace a post chain; its previous history is not valid state.
            PostChain active = mc.getShaderManager()
                    .getPostChain(effectId(owned), LevelTargetBundle.MAIN_TARGETS);
            // A different chain object means the shader manager built a new one, so the old
            // history is freed and the new chain is tracked.
            if (active != phosphorHistory) {
                releaseHistory();
                phosphorHistory = active;
            }
        }
    }

    /**
     * Non-null only while phosphor was set by apply or re-attached by tick.
     */
    private static PostChain phosphorHistory;

    private static boolean apply(Minecraft mc, Identifier id) {
        // A missing chain returns false and leaves history and the renderer untouched.
        PostChain chain = mc.getShaderManager().getPostChain(id, LevelTargetBundle.MAIN_TARGETS);
        if (chain == null)
            return false;
        releaseHistory();
        if (id.toString().equals("lanvirel:geckorenderer/phosphor"))
            phosphorHistory = chain;
        mc.gameRenderer.setPostEffect(id);
        return true;
    }

    private static void clear(Minecraft mc) {
        releaseHistory();
        mc.gameRenderer.clearPostEffect();
    }

    /**
     * Registered on the client through the EventBusSubscriber annotation on the class.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        tick();
    }
}
