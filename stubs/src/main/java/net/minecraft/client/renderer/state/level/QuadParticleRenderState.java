// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.particle.SingleQuadParticle;

public class QuadParticleRenderState {
	// no frame is drawn here, so the quads handed in are not kept
	public void add(SingleQuadParticle.Layer layer, float x, float y, float z, float xRot, float yRot, float zRot, float wRot, float scale, float u0, float u1, float v0, float v1,
			int color, int lightCoords) {
	}
}
