/*
 * Creates the largest core particle on the client. It lasts only 2 ticks and fades out through its
 * own blended render type. The nested provider builds one instance per spawn from a shared sprite
 * set. On every frame, render first recomputes alpha from age plus partial tick, and only then
 * draws. The base camera-facing billboard and the two oriented quads from extraTriggersFacingQuad
 * both read that alpha, so the fade applies in either mode. The custom render type turns blending
 * on and depth writes off while this sheet draws, and restores depth writes afterwards.
 */
package net.lanvirel.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.lanvirel.extras.ExtraOrientedParticle;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public class SolidCoreParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {

	public static SolidCoreParticleProvider provider(SpriteSet spriteSet) {
		return new SolidCoreParticleProvider(spriteSet);
	}

	public static class SolidCoreParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public SolidCoreParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle createParticle(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new SolidCoreParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	private final SpriteSet spriteSet;

	protected SolidCoreParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprite) {
		super(world, x, y, z);
		spriteSet = sprite;
		this.setSize(0.2f, 0.2f);
		// Scales the base quad size by 100, twice the medium variant and four times the small one.
		this.quadSize *= 100f;
		// With 2 ticks of life, the fade from extraTriggersParticleOpacity starts 1.2 ticks after
		// spawn.
		this.lifetime = 2;
		this.gravity = 0f;
		this.hasPhysics = true;
		this.xd = vx * 1.0;
		this.yd = vy * 1.0;
		this.zd = vz * 1.0;
		pickSprite(sprite);
	}

	@Override
	public ParticleRenderType getRenderType() {
		return extraTriggersParticleBlend;
	}

	@Override
	public void tick() {
		super.tick();
	}

	/**
	 * A single shared instance, so every particle of this class goes to the same render type. The
	 * depth test stays on so walls still hide the particle, but depth writes are off so
	 * overlapping translucent quads do not cut each other out.
	 */
	private static final ParticleRenderType extraTriggersParticleBlend = new ParticleRenderType() {
		public void begin(BufferBuilder vertexConsumer, TextureManager textureManager) {
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.enableBlend();
			RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
			RenderSystem.defaultBlendFunc();
			// The buffer must start in QUADS mode with the PARTICLE format, because
			// extraTriggersFacingQuad writes four vertices per quad in that format's field order.
			vertexConsumer.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
		}

		public void end(Tesselator tesselator) {
			// The finally block turns depth writes back on and resets the blend function even if
			// drawing throws, so later render passes don't inherit this state.
			try {
				tesselator.end();
			} finally {
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}
		}

		public String toString() {
			return "extra_particle_solid_core_alpha";
		}
	};

	private Quaternionf extraTriggersFacing;

	@Override
	public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), (float) Math.toRadians(roll));
	}

	@Override
	public void render(VertexConsumer buffer, Camera renderInfo, float pticks) {
		// Alpha is set before either draw path so both use the same fade value for this frame. For
		// example, age 1 with pticks 0.5 gives 1.5 / 2 = 0.75 and alpha 0.625.
		this.alpha = extraTriggersParticleOpacity((double) this.age + pticks, this.lifetime);
		if (this.extraTriggersFacing != null) {
			// Draw front and back faces so the oriented quad is visible from both sides
			extraTriggersFacingQuad(buffer, renderInfo, this.extraTriggersFacing, pticks);
			extraTriggersFacingQuad(buffer, renderInfo, new Quaternionf(this.extraTriggersFacing).rotateY(Mth.PI), pticks);
			return;
		}
		super.render(buffer, renderInfo, pticks);
	}

	private void extraTriggersFacingQuad(VertexConsumer vc, Camera camera, Quaternionf facing, float pt) {
		Vec3 vec3d = camera.getPosition();
		float x = (float) (net.minecraft.util.Mth.lerp(pt, this.xo, this.x) - vec3d.x());
		float y = (float) (net.minecraft.util.Mth.lerp(pt, this.yo, this.y) - vec3d.y());
		float z = (float) (net.minecraft.util.Mth.lerp(pt, this.zo, this.z) - vec3d.z());
		float radius = this.getQuadSize(pt);
		int packedLight = this.getLightColor(pt);
		final Vector3f pos = new Vector3f();
		for (int i = 0; i < 4; i++) {
			final boolean left = i < 2;
			final boolean top = i == 1 || i == 2;
			// Each corner is a ±1 offset in the quad's own plane, rotated by facing, scaled to the
			// half-width and moved to the camera-relative centre.
			pos.set(left ? 1 : -1, top ? 1 : -1, 0).rotate(facing).mul(radius).add(x, y, z);
			final float u = left ? getU1() : getU0();
			final float v = top ? getV0() : getV1();
			vc.vertex(pos.x, pos.y, pos.z)
					.uv(u, v)
					.color(this.rCol, this.gCol, this.bCol, this.alpha)
					.uv2(packedLight)
					.endVertex();
		}
	}

	// Fully opaque until 60% of the lifetime, then fades linearly to transparent
	private static float extraTriggersParticleOpacity(double age, double lifetime) {
		// Dividing by at least 1 avoids division by zero when lifetime is 0, and the clamp keeps a
		// within 0 to 1 even after the last tick.
		double a = Math.max(0.0, Math.min(1.0, age / Math.max(1.0, lifetime)));
		double s = 0.6;
		// Progress up to 0.6 maps to 0 and then rises linearly to 1. For example, a = 0.8 gives t
		// = 0.2 / 0.4 = 0.5, so the returned alpha is 0.5.
		double t = a >= 1.0 ? 1.0 : (a <= s ? 0.0 : (a - s) / (1.0 - s));
		return (float) (1.0 + (-1.0) * t);
	}

}
