// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.resources.Identifier;

public class GameRenderer {
	private final Camera mainCamera = new Camera();
	private final GameRenderState gameRenderState = new GameRenderState();
	private Identifier postEffect;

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
		public int guiScale = 2;
	}
}
