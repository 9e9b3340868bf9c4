// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public class GameRenderer {
	private final Camera mainCamera = new Camera();
	private final GameRenderState gameRenderState = new GameRenderState();
	private Identifier postEffect;

	// the frame, after the client's ticks: the level is drawn while one is loaded, seen by the player
	public void render(DeltaTracker deltaTracker, boolean renderLevel) {
		Minecraft minecraft = Minecraft.getInstance();
		if (renderLevel && minecraft.level != null && minecraft.player != null)
			renderLevel(deltaTracker);
	}

	// the camera is set up, the handlers may change the configured field of view (a projection that draws nothing here
	// would take it), then the level is drawn from the camera
	private void renderLevel(DeltaTracker deltaTracker) {
		Minecraft minecraft = Minecraft.getInstance();
		float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
		this.mainCamera.setup(minecraft.player, partialTick);
		NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(this.mainCamera, partialTick, minecraft.options.fov().get(), true));
		minecraft.levelRenderer.renderLevel(this.mainCamera, partialTick);
	}

	public Camera getMainCamera() {
		return this.mainCamera;
	}

	public GameRenderState getGameRenderState() {
		return this.gameRenderState;
	}

	public void setPostEffect(Identifier postEffect) {
		this.postEffect = postEffect;
	}

	public Identifier currentPostEffect() {
		return this.postEffect;
	}

	public void clearPostEffect() {
		this.postEffect = null;
	}

	public static class GameRenderState {
		public final WindowRenderState windowRenderState = new WindowRenderState();
	}

	public static class WindowRenderState {
		/**
		 * Fixed at 2 here, while Minecraft takes the scale from the window size and the GUI scale
		 * option.
		 */
		public int guiScale = 2;
	}
}
