/*
 * Client-side helpers that look up rendered entities by UUID string, test frustum visibility and
 * read raw GLFW keys, the configured field of view and vanilla key bindings named by action
 * strings. Every method except localRiderJumpHeld first checks that it runs on the client thread,
 * and returns null, false, 0.0 or an empty string when it does not.
 */
package net.lanvirel.extras.client;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

import org.lwjgl.glfw.GLFW;

public final class ExtraProceduresClient {
	private ExtraProceduresClient() {
	}

	public static Entity entityFromUUID(String uuid) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!minecraft.isSameThread() || minecraft.level == null || uuid == null || uuid.isEmpty())
			return null;
		UUID wanted;
		// A malformed string is caught here and returns null, so callers never see the parse
		// exception.
		try {
			wanted = UUID.fromString(uuid);
		} catch (IllegalArgumentException exception) {
			return null;
		}
		// This scans every entity the client renders. Removed entities are skipped, so a stale
		// entity with the same UUID is never returned.
		for (Entity candidate : minecraft.level.entitiesForRendering()) {
			if (!candidate.isRemoved() && wanted.equals(candidate.getUUID()))
				return candidate;
		}
		return null;
	}

	public static boolean inFrustum(Entity target) {
		Minecraft minecraft = Minecraft.getInstance();
		// An entity that belongs to a different level object than the client's current one is
		// rejected.
		if (!minecraft.isSameThread() || target == null || minecraft.level == null || target.level() != minecraft.level || target.isRemoved())
			return false;
		Frustum frustum = minecraft.gameRenderer.getMainCamera().getCullFrustum();
		// The check uses the bounding box, so a partly visible entity counts as visible. A null
		// frustum counts as not visible.
		return frustum != null && frustum.isVisible(target.getBoundingBox());
	}

	public static boolean rawKeyPressed(int code, boolean screens) {
		Minecraft minecraft = Minecraft.getInstance();
		// When screens is false, any open screen makes the result false. An unfocused window
		// always does.
		if (minecraft == null || !minecraft.isSameThread() || !minecraft.isWindowActive() || (!screens && minecraft.screen != null) || minecraft.getWindow() == null)
			return false;
		// Codes below GLFW_KEY_SPACE (32), such as mouse button numbers, or above GLFW_KEY_LAST
		// return false without querying GLFW.
		return code >= GLFW.GLFW_KEY_SPACE && code <= GLFW.GLFW_KEY_LAST && GLFW.glfwGetKey(minecraft.getWindow().handle(), code) == GLFW.GLFW_PRESS;
	}

	public static double configuredFov() {
		Minecraft minecraft = Minecraft.getInstance();
		return minecraft != null && minecraft.isSameThread() ? minecraft.options.fov().get().intValue() : 0.0;
	}

	/**
	 * Maps action names to the client's vanilla bindings. Unknown names give null, which keyName
	 * turns into an empty string and keyPressed into false.
	 */
	private static KeyMapping mapping(String action) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!minecraft.isSameThread())
			return null;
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

	public static String keyName(String action) {
		KeyMapping mapping = mapping(action);
		if (mapping == null)
			return "";
		// For example, key.keyboard.space becomes space, while key.mouse.left loses only key. and
		// becomes mouse.left.
		String name = mapping.saveString();
		if (name.startsWith("key.keyboard."))
			return name.substring("key.keyboard.".length());
		if (name.startsWith("key."))
			return name.substring("key.".length());
		return name;
	}

	public static boolean localRiderJumpHeld(Entity entity) {
		Minecraft client = Minecraft.getInstance();
		// This is true only when the given entity is the local player itself and the jump binding
		// is held.
		return client.player != null && client.player == entity && client.options.keyJump.isDown();
	}

	public static boolean keyPressed(String action) {
		KeyMapping mapping = mapping(action);
		return mapping != null && mapping.isDown();
	}
}
