// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class Options {
	public final KeyMapping keyUp = key("key.forward", GLFW.GLFW_KEY_W, KeyMapping.Category.MOVEMENT);
	public final KeyMapping keyLeft = key("key.left", GLFW.GLFW_KEY_A, KeyMapping.Category.MOVEMENT);
	public final KeyMapping keyDown = key("key.back", GLFW.GLFW_KEY_S, KeyMapping.Category.MOVEMENT);
	public final KeyMapping keyRight = key("key.right", GLFW.GLFW_KEY_D, KeyMapping.Category.MOVEMENT);
	public final KeyMapping keyJump = key("key.jump", GLFW.GLFW_KEY_SPACE, KeyMapping.Category.MOVEMENT);
	public final KeyMapping keyShift = key("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, KeyMapping.Category.MOVEMENT);
	public final KeyMapping keySprint = key("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, KeyMapping.Category.MOVEMENT);
	public final KeyMapping keyInventory = key("key.inventory", GLFW.GLFW_KEY_E, KeyMapping.Category.MISC);
	public final KeyMapping keySwapOffhand = key("key.swapOffhand", GLFW.GLFW_KEY_F, KeyMapping.Category.MISC);
	public final KeyMapping keyDrop = key("key.drop", GLFW.GLFW_KEY_Q, KeyMapping.Category.MISC);
	/**
	 * These three mouse buttons are given as plain codes, where Minecraft marks them as mouse
	 * input rather than keys.
	 */
	public final KeyMapping keyUse = key("key.use", GLFW.GLFW_MOUSE_BUTTON_RIGHT, KeyMapping.Category.GAMEPLAY);
	public final KeyMapping keyAttack = key("key.attack", GLFW.GLFW_MOUSE_BUTTON_LEFT, KeyMapping.Category.GAMEPLAY);
	public final KeyMapping keyPickItem = key("key.pickItem", GLFW.GLFW_MOUSE_BUTTON_MIDDLE, KeyMapping.Category.GAMEPLAY);
	public final KeyMapping keyChat = key("key.chat", GLFW.GLFW_KEY_T, KeyMapping.Category.MISC);
	public final KeyMapping keyPlayerList = key("key.playerlist", GLFW.GLFW_KEY_TAB, KeyMapping.Category.MISC);
	public final KeyMapping keyCommand = key("key.command", GLFW.GLFW_KEY_SLASH, KeyMapping.Category.MISC);
	public final KeyMapping keySocialInteractions = key("key.socialInteractions", GLFW.GLFW_KEY_P, KeyMapping.Category.MISC);
	public final KeyMapping keyScreenshot = key("key.screenshot", GLFW.GLFW_KEY_F2, KeyMapping.Category.MISC);
	public final KeyMapping keyTogglePerspective = key("key.togglePerspective", GLFW.GLFW_KEY_F5, KeyMapping.Category.MISC);
	public final KeyMapping keySmoothCamera = key("key.smoothCamera", GLFW.GLFW_KEY_UNKNOWN, KeyMapping.Category.MISC);
	public final KeyMapping keyFullscreen = key("key.fullscreen", GLFW.GLFW_KEY_F11, KeyMapping.Category.MISC);
	public final KeyMapping keySpectatorOutlines = key("key.spectatorOutlines", GLFW.GLFW_KEY_UNKNOWN, KeyMapping.Category.MISC);
	public final KeyMapping keyAdvancements = key("key.advancements", GLFW.GLFW_KEY_L, KeyMapping.Category.MISC);
	public final KeyMapping keySaveHotbarActivator = key("key.saveToolbarActivator", GLFW.GLFW_KEY_C, KeyMapping.Category.MISC);
	public final KeyMapping keyLoadHotbarActivator = key("key.loadToolbarActivator", GLFW.GLFW_KEY_X, KeyMapping.Category.MISC);
	private final OptionInstance<Integer> fov = new OptionInstance<>(70);

	private static KeyMapping key(String name, int keyCode, KeyMapping.Category category) {
		return new KeyMapping(name, keyCode, category);
	}

	private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

	public int getEffectiveRenderDistance() {
		// Only the player's own setting here; Minecraft also caps it by the server's view distance
		// when one is set.
		return this.renderDistance.get();
	}

	public OptionInstance<Integer> fov() {
		return this.fov;
	}

	private CameraType cameraType = CameraType.FIRST_PERSON;

	public CameraType getCameraType() {
		return this.cameraType;
	}

	public void setCameraType(CameraType cameraType) {
		this.cameraType = cameraType;
	}
}
