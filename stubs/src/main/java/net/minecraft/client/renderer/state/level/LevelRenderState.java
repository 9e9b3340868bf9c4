// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.dimension.DimensionType;

public class LevelRenderState {
	public final SkyRenderState skyRenderState = new SkyRenderState();
	public final CameraRenderState cameraRenderState = new CameraRenderState();
	public long gameTime;

	public static class SkyRenderState {
		public DimensionType.Skybox skybox = DimensionType.Skybox.OVERWORLD;
	}
}
