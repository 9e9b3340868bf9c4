// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public abstract class SingleQuadParticle extends Particle {
	protected float quadSize;
	protected TextureAtlasSprite sprite;

	protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
		super(level, x, y, z);
		this.sprite = sprite;
		this.quadSize = 0.1f * (this.random.nextFloat() * 0.5f + 0.5f) * 2;
	}

	public abstract Layer getLayer();

	public float getQuadSize(float partialTick) {
		return this.quadSize;
	}

	public int getLightCoords(float partialTick) {
		return getLightColor(partialTick);
	}

	protected void setSprite(TextureAtlasSprite sprite) {
		this.sprite = sprite;
	}

	public void pickSprite(net.minecraft.client.particle.SpriteSet sprites) {
		setSprite(sprites.get(this.random));
	}

	protected float getU0() {
		// With no sprite these four give the whole 0 to 1 texture range here, while Minecraft
		// reads the sprite's coordinates with no null check.
		return this.sprite == null ? 0 : this.sprite.getU0();
	}

	protected float getU1() {
		return this.sprite == null ? 1 : this.sprite.getU1();
	}

	protected float getV0() {
		return this.sprite == null ? 0 : this.sprite.getV0();
	}

	protected float getV1() {
		return this.sprite == null ? 1 : this.sprite.getV1();
	}

	public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
		Quaternionf rotation = new Quaternionf(camera.rotation());
		if (this.roll != 0)
			rotation.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));
		extractRotatedQuad(renderState, camera, rotation, partialTick);
	}

	protected void extractRotatedQuad(QuadParticleRenderState renderState, Camera camera, Quaternionf rotation, float partialTick) {
		Vec3 origin = camera.position();
		float x = (float) (Mth.lerp(partialTick, this.xo, this.x) - origin.x());
		float y = (float) (Mth.lerp(partialTick, this.yo, this.y) - origin.y());
		float z = (float) (Mth.lerp(partialTick, this.zo, this.z) - origin.z());
		int color = (int) (this.alpha * 255) << 24 | (int) (this.rCol * 255) << 16 | (int) (this.gCol * 255) << 8 | (int) (this.bCol * 255);
		renderState.add(getLayer(), x, y, z, rotation.x, rotation.y, rotation.z, rotation.w, getQuadSize(partialTick), getU0(), getU1(), getV0(), getV1(), color,
				getLightCoords(partialTick));
	}

	public record Layer(boolean translucent, Identifier textureAtlasLocation, RenderPipeline pipeline) {
		public static final Layer OPAQUE = new Layer(false, TextureAtlas.LOCATION_PARTICLES, RenderPipelines.TRANSLUCENT_PARTICLE);
		public static final Layer TRANSLUCENT = new Layer(true, TextureAtlas.LOCATION_PARTICLES, RenderPipelines.TRANSLUCENT_PARTICLE);
	}
}
