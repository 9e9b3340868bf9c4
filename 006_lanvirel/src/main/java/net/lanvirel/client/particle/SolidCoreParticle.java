/*
 * Client-only particle that fades out over a very short life. Each m_5744_ call recomputes
 * f_107230_ from f_107224_ + partialTick measured against f_107225_. It then draws through the
 * inherited path or, once extraTriggersSetFacing has stored a rotation, as two fixed quads from
 * extraTriggersFacingQuad. A provider shares one SpriteSet among the particles it makes, and a
 * private render type draws them blended with depth writes off.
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
public class SolidCoreParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	private final SpriteSet spriteSet;

	public static SolidCoreParticleProvider provider(SpriteSet spriteSet) {
		return new SolidCoreParticleProvider(spriteSet);
	}

	public static class SolidCoreParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public SolidCoreParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new SolidCoreParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}

	protected SolidCoreParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.m_107250_(0.2F, 0.2F);
		this.f_107663_ *= 100.0F;
		// f_107225_ is the maxAge the opacity curve divides by; with 2, opacity holds at 1 until
		// age 1.2 and reaches 0 at age 2.
		this.f_107225_ = 2;
		this.f_107226_ = 0.0F;
		this.f_107219_ = true;
		this.f_107215_ = vx * 1.0;
		this.f_107216_ = vy * 1.0;
		this.f_107217_ = vz * 1.0;
		m_108335_(spriteSet);
	}

	public ParticleRenderType m_7556_() {
		return extraTriggersParticleBlend;
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
	}

	private static final ParticleRenderType extraTriggersParticleBlend = new ParticleRenderType() {
		public void m_6505_(BufferBuilder bufferBuilder, TextureManager textureManager) {
			RenderSystem.enableDepthTest();
			// With depth writes off, quads still test against the scene but write no depth, so
			// overlapping translucent quads don't hide one another.
			RenderSystem.depthMask(false);
			RenderSystem.enableBlend();
			RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
			RenderSystem.defaultBlendFunc();
			bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
		}

		public void m_6294_(Tesselator tesselator) {
			try {
				tesselator.m_85914_();
			} finally {
				// Restored in finally, so a failed draw still leaves depth writes on for later
				// render types.
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}
		}

		@Override
		public String toString() {
			return "extra_particle_solid_core_alpha";
		}
	};

	private Quaternionf extraTriggersFacing;

	@Override
	public void extraTriggersSetFacing(float x, float y, float z) {
		// Degrees are converted to radians. The Y angle is -x, the X angle is y and the Z angle is
		// z, so x = 30 turns -30 degrees about Y.
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-x), (float) Math.toRadians(y), (float) Math.toRadians(z));
	}

	@Override
	public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
		// Set before the branch so whichever path draws sees the current value; in
		// extraTriggersFacingQuad it is the fourth argument every vertex gets from m_85950_.
		this.f_107230_ = extraTriggersParticleOpacity((double) this.f_107224_ + (double) partialTick, this.f_107225_);
		if (extraTriggersFacing != null) {
			extraTriggersFacingQuad(buffer, camera, extraTriggersFacing, partialTick);
			extraTriggersFacingQuad(buffer, camera, new Quaternionf(extraTriggersFacing).rotateY((float) Math.PI), partialTick);
			return;
		}
		super.m_5744_(buffer, camera, partialTick);
	}

	private void extraTriggersFacingQuad(VertexConsumer buffer, Camera camera, Quaternionf rotation, float partialTick) {
		Vec3 cameraPosition = camera.m_90583_();
		float px = (float) (Mth.m_14139_(partialTick, f_107209_, f_107212_) - cameraPosition.f_82479_);
		float py = (float) (Mth.m_14139_(partialTick, f_107210_, f_107213_) - cameraPosition.f_82480_);
		float pz = (float) (Mth.m_14139_(partialTick, f_107211_, f_107214_) - cameraPosition.f_82481_);
		// This is the inherited m_6355_, since this class does not override it.
		float size = m_5902_(partialTick);
		int light = m_6355_(partialTick);
		Vector3f corner = new Vector3f();
		// Four vertices per quad in the order right-bottom, right-top, left-top, left-bottom,
		// matching the QUADS mode the render type begins.
		for (int c = 0; c < 4; c++) {
			boolean isRight = (c < 2);
			boolean isTop = (c == 1 || c == 2);
			corner.set(isRight ? 1.0f : -1.0f, isTop ? 1.0f : -1.0f, 0.0f);
			// Rotating before the offset turns the quad about the particle's own centre rather
			// than about the camera.
			corner.rotate(rotation).mul(size).add(px, py, pz);
			float u = isRight ? m_5952_() : m_5970_();
			float v = isTop ? m_5951_() : m_5950_();
			buffer.m_5483_(corner.x, corner.y, corner.z).m_7421_(u, v).m_85950_(f_107227_, f_107228_, f_107229_, f_107230_).m_85969_(light).m_5752_();
		}
	}

	// Fully opaque until 60% of the lifetime, then fades linearly to zero
	private static float extraTriggersParticleOpacity(double age, double maxAge) {
		// Math.max(1.0, maxAge) keeps a zero or negative maxAge from dividing by zero, and the
		// clamp holds di at 1 for any age past maxAge.
		double di = Math.max(0.0, Math.min(1.0, age / Math.max(1.0, maxAge)));
		double phase1 = 0.6;
		// With maxAge 2, age 1.0 gives di 0.5, pt 0 and opacity 1. Age 1.5 gives di 0.75, pt 0.15
		// / 0.4 = 0.375 and opacity 0.625. Age 2 gives 0.
		double pt = di >= 1.0 ? 1.0 : (di <= phase1 ? 0.0 : (di - phase1) / (1.0 - phase1));
		return (float) (1.0 + -1.0 * pt);
	}
}
