// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class TextureSheetParticle extends SingleQuadParticle {
	protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
		super(level, x, y, z, null);
	}

	public abstract ParticleRenderType getRenderType();

	@Override
	public Layer getLayer() {
		return getRenderType().translucent() ? Layer.TRANSLUCENT : Layer.OPAQUE;
	}

	public void render(VertexConsumer buffer, Camera camera, float partialTick) {
		Vec3 origin = camera.getPosition();
		float x = (float) (Mth.lerp(partialTick, this.xo, this.x) - origin.x());
		float y = (float) (Mth.lerp(partialTick, this.yo, this.y) - origin.y());
		float z = (float) (Mth.lerp(partialTick, this.zo, this.z) - origin.z());
		Quaternionf rotation = camera.rotation();
		float size = getQuadSize(partialTick);
		int light = getLightColor(partialTick);
		Vector3f position = new Vector3f();
		for (int i = 0; i < 4; i++) {
			boolean left = i < 2;
			boolean top = i == 1 || i == 2;
			position.set(left ? 1 : -1, top ? 1 : -1, 0).rotate(rotation).mul(size).add(x, y, z);
			buffer.vertex(position.x, position.y, position.z).uv(left ? getU1() : getU0(), top ? getV0() : getV1()).color(this.rCol, this.gCol, this.bCol, this.alpha)
					.uv2(light).endVertex();
		}
	}
}
