/*
 * Client-side helpers that look up entities by UUID, test them against the last captured render
 * frustum, read raw key state and named key mappings, and read the configured FOV. captureFrustum
 * and clearFrustum share cachedFrustum and cachedLevel: the pair is refreshed on every
 * RenderLevelStageEvent and cleared when that level unloads, and inFrustum trusts the frustum only
 * if it was captured for the current level. Several helpers return null, false, 0 or "" instead of
 * throwing when m_18695_() is false or no level is loaded.
 */
package net.lanvirel.extras.client;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class ExtraProceduresClient {
    private static Frustum cachedFrustum;
    private static ClientLevel cachedLevel;

    private ExtraProceduresClient() {
    }

    /**
     * Runs for every stage event, so the cache holds the frustum from the most recent one; the
     * level is stored with it so a frustum from a previous level can be rejected.
     */
    @SubscribeEvent
    public static void captureFrustum(RenderLevelStageEvent event) {
        cachedFrustum = event.getFrustum();
        cachedLevel = Minecraft.m_91087_().f_91073_;
    }

    @SubscribeEvent
    public static void clearFrustum(LevelEvent.Unload event) {
        // Unloading a different level leaves the cache intact.
        if (event.getLevel() == cachedLevel) {
            cachedFrustum = null;
            cachedLevel = null;
        }
    }

    public static Entity entityFromUUID(String uuid) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A null, empty or unparseable string returns null rather than throwing.
        if (!minecraft.m_18695_() || minecraft.f_91073_ == null || uuid == null || uuid.isEmpty())
            return null;
        final UUID wanted;
        try {
            wanted = UUID.fromString(uuid);
        } catch (IllegalArgumentException exception) {
            return null;
        }
        // Linear scan over m_104735_; candidates with m_213877_() true are skipped even if their
        // UUID matches.
        for (Entity candidate : minecraft.f_91073_.m_104735_())
            if (!candidate.m_213877_() && wanted.equals(candidate.m_20148_()))
                return candidate;
        return null;
    }

    public static boolean inFrustum(Entity target) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!minecraft.m_18695_() || target == null || minecraft.f_91073_ == null
                || target.m_9236_() != minecraft.f_91073_ || target.m_213877_())
            return false;
        // Before any render event for this level, or after it unloads, the frustum is null and the
        // result is false.
        Frustum frustum = cachedLevel == minecraft.f_91073_ ? cachedFrustum : null;
        return frustum != null && frustum.m_113029_(target.m_20191_());
    }

    public static boolean rawKeyPressed(int code, boolean screens) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With screens false, any non-null f_91080_ makes the answer false.
        if (minecraft == null || !minecraft.m_18695_() || !minecraft.m_91302_()
                || !screens && minecraft.f_91080_ != null || minecraft.m_91268_() == null)
            return false;
        // Codes outside 32..348 are rejected before querying GLFW, e.g. GLFW_KEY_UNKNOWN (-1)
        // gives false.
        return code >= 32 && code <= 348
                && GLFW.glfwGetKey(minecraft.m_91268_().m_85439_(), code) == GLFW.GLFW_PRESS;
    }

    public static double configuredFov() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Gives 0 when the client is absent or m_18695_() is false.
        return minecraft != null && minecraft.m_18695_()
                ? minecraft.f_91066_.m_231837_().m_231551_()
                : 0;
    }

    private static KeyMapping mapping(String action) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!minecraft.m_18695_())
            return null;
        // A String switch throws NullPointerException on a null action; unknown names give null.
        return switch (action) {
            case "keyUp" -> minecraft.f_91066_.f_92085_;
            case "keyDown" -> minecraft.f_91066_.f_92087_;
            case "keyLeft" -> minecraft.f_91066_.f_92086_;
            case "keyRight" -> minecraft.f_91066_.f_92088_;
            case "keyJump" -> minecraft.f_91066_.f_92089_;
            case "keyShift" -> minecraft.f_91066_.f_92090_;
            case "keySprint" -> minecraft.f_91066_.f_92091_;
            case "keyInventory" -> minecraft.f_91066_.f_92092_;
            case "keySwapOffhand" -> minecraft.f_91066_.f_92093_;
            case "keyDrop" -> minecraft.f_91066_.f_92094_;
            case "keyUse" -> minecraft.f_91066_.f_92095_;
            case "keyAttack" -> minecraft.f_91066_.f_92096_;
            case "keyPickItem" -> minecraft.f_91066_.f_92097_;
            case "keyChat" -> minecraft.f_91066_.f_92098_;
            case "keyPlayerList" -> minecraft.f_91066_.f_92099_;
            case "keyCommand" -> minecraft.f_91066_.f_92100_;
            case "keySocialInteractions" -> minecraft.f_91066_.f_92101_;
            case "keyScreenshot" -> minecraft.f_91066_.f_92102_;
            case "keyTogglePerspective" -> minecraft.f_91066_.f_92103_;
            case "keySmoothCamera" -> minecraft.f_91066_.f_92104_;
            case "keyFullscreen" -> minecraft.f_91066_.f_92105_;
            case "keySpectatorOutlines" -> minecraft.f_91066_.f_92054_;
            case "keyAdvancements" -> minecraft.f_91066_.f_92055_;
            case "keySaveHotbarActivator" -> minecraft.f_91066_.f_92057_;
            case "keyLoadHotbarActivator" -> minecraft.f_91066_.f_92058_;
            default -> null;
        };
    }

    public static String keyName(String action) {
        KeyMapping mapping = mapping(action);
        if (mapping == null)
            return "";
        // Prefixes are stripped in order: "key.keyboard.space" becomes "space", "key.mouse.left"
        // becomes "mouse.left".
        String name = mapping.getKey().m_84874_();
        if (name.startsWith("key.keyboard."))
            return name.substring("key.keyboard.".length());
        if (name.startsWith("key."))
            return name.substring("key.".length());
        return name;
    }

    public static boolean localRiderJumpHeld(Entity entity) {
        Minecraft client = Minecraft.m_91087_();
        // Identity comparison, so true only for the exact f_91074_ instance while f_92089_ reports
        // pressed; there is no m_18695_() check here.
        return client.f_91074_ != null && client.f_91074_ == entity
                && client.f_91066_.f_92089_.m_90857_();
    }

    public static boolean keyPressed(String action) {
        KeyMapping mapping = mapping(action);
        // The mapping counts only when pressed, its conflict context is active, and its modifier
        // is active in that context.
        return mapping != null && mapping.m_90857_() && mapping.getKeyConflictContext().isActive()
                && mapping.getKeyModifier().isActive(mapping.getKeyConflictContext());
    }
}
