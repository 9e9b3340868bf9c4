/*
 * A client-side textured particle whose provider builds one instance per spawn request, handing
 * over the position, speeds and the provider's sprite set. Each frame the render method recomputes
 * alpha from age over lifetime. If no facing has been set through the oriented-particle interface,
 * it defers to the standard quad. Once a facing is set, it draws two quads back to back with that
 * fixed rotation. A shared render type draws the particles blended, with depth testing on and
 * depth writes off, and restores depth writes when the batch ends.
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public class TormentorSmokeParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {

	/**
	 * Returns a new provider, and every particle that provider creates shares this sprite set.
	 */
	public static TormentorSmokeParticleProvider provider(SpriteSet spriteSet) {
		return new TormentorSmokeParticleProvider(spriteSet);
	}

	private final SpriteSet spriteSet;

	public static class TormentorSmokeParticleProvider implements ParticleProvider<SimpleParticleType> {

		private final SpriteSet spriteSet;

		public TormentorSmokeParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new TormentorSmokeParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}

	}

	protected TormentorSmokeParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.m_107250_(0.0F, 0.0F);
		this.f_107663_ *= 350.0F;
		// Math.max keeps this at least 1, and this is the value the opacity curve later receives
		// as lifetime.
		this.f_107225_ = Math.max(1, 40 + (this.f_107223_.m_188503_(20) - 10));
		this.f_107226_ = 0.0F;
		this.f_107219_ = false;
		this.f_107215_ = vx * 1;
		this.f_107216_ = vy * 1;
		this.f_107217_ = vz * 1;
		this.m_108335_(spriteSet);
	}

	/**
	 * Routes every particle of this class into the single static blended render type below, so
	 * they are drawn in one batch.
	 */
	public ParticleRenderType m_7556_() {
		return extraTriggersParticleBlend;
	}

	public void m_5989_() {
		super.m_5989_();
	}

	private static final ParticleRenderType extraTriggersParticleBlend = new ParticleRenderType() {
		// Depth test stays on so smoke is hidden behind solid geometry, but depth writes are off
		// so overlapping translucent quads do not hide one another.
		public void m_6505_(BufferBuilder bufferBuilder, TextureManager textureManager) {
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.enableBlend();
			RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
			RenderSystem.defaultBlendFunc();
			bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
		}

		public void m_6294_(Tesselator tesselator) {
			try {
				// The finally block restores the depth mask and blend function even if drawing
				// throws, so later rendering is not left without depth writes.
				tesselator.m_85914_();
			} finally {
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}
		}

		public String toString() {
			return "extra_particle_tormentor_smoke_alpha";
		}
	};
	/**
	 * Stays null until extraTriggersSetFacing is called, and null selects the standard rendering
	 * path.
	 */
	private Quaternionf extraTriggersFacing;

	public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
		// Angles arrive in degrees and are converted to radians, and yaw is negated before the Y,
		// then X, then Z rotation is built.
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), (float) Math.toRadians(roll));
	}

	public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
		// Adding partialTicks to the age makes the fade change smoothly between ticks rather than
		// once per tick.
		this.f_107230_ = extraTriggersParticleOpacity((double) this.f_107224_ + partialTicks, this.f_107225_);
		if (this.extraTriggersFacing != null) {
			// Draw both sides of the oriented quad
			extraTriggersFacingQuad(buffer, camera, this.extraTriggersFacing, partialTicks);
			// The rotation is applied to a copy, so the stored facing is not changed by rotateY.
			extraTriggersFacingQuad(buffer, camera, new Quaternionf(this.extraTriggersFacing).rotateY(3.1415927F), partialTicks);
		} else {
			super.m_5744_(buffer, camera, partialTicks);
		}
	}

	/**
	 * Corners at plus or minus 1 in the quad plane are rotated, scaled by the result of m_5902_
	 * and moved to the particle position relative to the camera.
	 */
	private void extraTriggersFacingQuad(VertexConsumer buffer, Camera camera, Quaternionf rotation, float partialTicks) {
		Vec3 v = camera.m_90583_();
		// Subtracting the camera position on each axis emits vertices in camera-relative
		// coordinates.
		float x = (float) (Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - v.f_82479_);
		float y = (float) (Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - v.f_82480_);
		float z = (float) (Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - v.f_82481_);
		float q = this.m_5902_(partialTicks);
		int light = this.m_6355_(partialTicks);
		Vector3f vec3 = new Vector3f();

		// Corner order for i from 0 to 3 is (1,-1), (1,1), (-1,1), (-1,-1), which walks the
		// rectangle in one direction.
		for (int i = 0; i < 4; ++i) {
			boolean right = i < 2;
			boolean top = i == 1 || i == 2;
			vec3.set(right ? 1.0F : -1.0F, top ? 1.0F : -1.0F, 0.0F).rotate(rotation).mul(q).add(x, y, z);
			// U follows the left or right side and V follows the top or bottom, so texture corners
			// follow the same walk as the positions.
			float u = right ? this.m_5952_() : this.m_5970_();
			float uv = top ? this.m_5951_() : this.m_5950_();
			buffer.m_5483_(vec3.x, vec3.y, vec3.z).m_7421_(u, uv).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
		}
	}
	// Fully opaque until 60% of the lifetime, then fades linearly to zero
	private static float extraTriggersParticleOpacity(double age, double lifetime) {
		// Lifetime is floored at 1 so it is never divided by zero, and the ratio is clamped to
		// 0..1.
		double t = Math.max(0, Math.min(1, age / Math.max(1, lifetime)));
		double start = 0.6;
		double norm;
		if (t >= 1)
			norm = 1;
		else if (t <= start)
			norm = 0;
		else
			norm = (t - start) / (1 - start);
		// For example, with lifetime 40 and age 32, t is 0.8, norm is (0.8 - 0.6) / 0.4 = 0.5 and
		// alpha is 0.5, while any age up to 24 gives alpha 1.
		return (float) (1 + -1 * norm);
	}
}
