package net.lanvirel.extras.client;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(Dist.CLIENT)
public final class ExtraProceduresClient {
    private ExtraProceduresClient() {
    }

    // Finds a non-removed entity of the client level by its UUID string, or null.
    public static Entity entityFromUUID(String uuid) {
        Minecraft minecraft = Minecraft.getInstance();
        // The client level is read only on the client thread; a null or empty id returns null
        // early, without parsing.
        if (!minecraft.isSameThread() || minecraft.level == null || uuid == null
                || uuid.isEmpty())
            return null;
        UUID wanted;
        try {
            wanted = UUID.fromString(uuid);
        } catch (IllegalArgumentException exception) {
            // A malformed UUID yields no entity.
            return null;
        }
        // Linear scan over rendered entities, so entities the client doesn't render are not found.
        for (Entity candidate : minecraft.level.entitiesForRendering()) {
            if (candidate.isRemoved())
                continue;
            if (wanted.equals(candidate.getUUID()))
                return candidate;
        }
        return null;
    }

    // Whether the entity's bounding box is inside the main camera's cull frustum.
    public static boolean inFrustum(Entity target) {
        Minecraft minecraft = Minecraft.getInstance();
        // An entity in another level or already removed is reported as not visible instead of
        // being tested against this camera.
        if (!minecraft.isSameThread() || target == null || minecraft.level == null
                || target.level() != minecraft.level || target.isRemoved())
            return false;
        Frustum frustum = minecraft.gameRenderer.getMainCamera().getCullFrustum();
        // No frustum yet counts as not visible.
        return frustum != null && frustum.isVisible(target.getBoundingBox());
    }

    // Reads a raw GLFW key state from the active window; screens controls whether it also
    // answers while a screen is open.
    public static boolean rawKeyPressed(int code, boolean screens) {
        Minecraft minecraft = Minecraft.getInstance();
        // An inactive window or, unless screens is true, an open screen reports every key as
        // released.
        if (minecraft == null || !minecraft.isSameThread() || !minecraft.isWindowActive()
                || (!screens && minecraft.screen != null) || minecraft.getWindow() == null)
            return false;
        // GLFW keyboard constants range from SPACE (32) to MENU (348).
        if (code < 32 || code > 348)
            return false;
        // Only GLFW_PRESS counts; GLFW_REPEAT is not returned by glfwGetKey.
        return GLFW.glfwGetKey(minecraft.getWindow().handle(), code) == GLFW.GLFW_PRESS;
    }

    // The configured field of view in degrees, or 0 off the client thread.
    public static double configuredFov() {
        Minecraft minecraft = Minecraft.getInstance();
        // Reading options is restricted to the client thread; other threads get 0.
        return minecraft != null && minecraft.isSameThread()
                ? minecraft.options.fov().get() : 0.0D;
    }

    // Maps an options field name to its vanilla key mapping, or null if unknown.
    private static KeyMapping mapping(String action) {
        Minecraft minecraft = Minecraft.getInstance();
        // Off the client thread no mapping is returned, so keyName gives "" and keyPressed gives
        // false.
        if (!minecraft.isSameThread())
            return null;
        // Names must match exactly and are case-sensitive; unknown names give null.
        return switch (action) {
            case "keyUp" -> minecraft.options.keyUp;
            case "keyDown" -> minecraft.options.keyDown;
            case "keyLeft" -> minecraft.options.keyLeft;
            case "keyRight" -> minecraft.options.keyRight;
            case "keyJump" -> minecraft.options.keyJump;
            case "keyShift" -> minecraft.options.keyShift;
            case "keySprint" -> minecraft.options.keySprint;
            case "keyInventory" -> minecraft.options.keyInventory;
            case "keySwapOffhand" -> minecraft.options.keySwapOffhand;
            case "keyDrop" -> minecraft.options.keyDrop;
            case "keyUse" -> minecraft.options.keyUse;
            case "keyAttack" -> minecraft.options.keyAttack;
            case "keyPickItem" -> minecraft.options.keyPickItem;
            case "keyChat" -> minecraft.options.keyChat;
            case "keyPlayerList" -> minecraft.options.keyPlayerList;
            case "keyCommand" -> minecraft.options.keyCommand;
            case "keySocialInteractions" -> minecraft.options.keySocialInteractions;
            case "keyScreenshot" -> minecraft.options.keyScreenshot;
            case "keyTogglePerspective" -> minecraft.options.keyTogglePerspective;
            case "keySmoothCamera" -> minecraft.options.keySmoothCamera;
            case "keyFullscreen" -> minecraft.options.keyFullscreen;
            case "keySpectatorOutlines" -> minecraft.options.keySpectatorOutlines;
            case "keyAdvancements" -> minecraft.options.keyAdvancements;
            case "keySaveHotbarActivator" -> minecraft.options.keySaveHotbarActivator;
            case "keyLoadHotbarActivator" -> minecraft.options.keyLoadHotbarActivator;
            default -> null;
        };
    }

    // The bound key's name with the "key.keyboard." or "key." prefix stripped.
    public static String keyName(String action) {
        KeyMapping mapping = mapping(action);
        if (mapping == null)
            return "";
        // For example "key.keyboard.space" becomes "space" and "key.mouse.left" becomes
        // "mouse.left".
        String key = mapping.getKey().getName();
        if (key.startsWith("key.keyboard."))
            return key.substring("key.keyboard.".length());
        return key.startsWith("key.") ? key.substring("key.".length()) : key;
    }

    /**
     * True only when the given entity is the local player and jump is held.
     */
    public static boolean localRiderJumpHeld(Entity entity) {
        Minecraft client = Minecraft.getInstance();
        return client.player != null && client.player == entity && client.options.keyJump.isDown();
    }

    // Whether the mapping is held and its conflict context and modifier are active.
    public static boolean keyPressed(String action) {
        KeyMapping mapping = mapping(action);
        // A held key is ignored when its conflict context is inactive, such as while a screen owns
        // input, or when its modifier isn't held.
        return mapping != null && mapping.isDown() && mapping.getKeyConflictContext().isActive()
                && mapping.getKeyModifier().isActive(mapping.getKeyConflictContext());
    }
}
