// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
	public Vec3 pos = Vec3.ZERO;
	public FogType fogType = FogType.NONE;
	public final CameraEntityRenderState entityRenderState = new CameraEntityRenderState();

	public static class CameraEntityRenderState {
		public boolean doesMobEffectBlockSky;
	}
}
