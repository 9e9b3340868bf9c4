/*
 * Provides a client-only green smoke particle with a fixed lifetime of 6 and ordinary alpha
 * blending. Its provider creates instances at the spawn point with the spawn speeds passed through
 * unchanged. The shared render type disables depth writes around each batch and restores them
 * after drawing. Rendering falls back to the superclass quad until extraTriggersSetFacing stores
 * an orientation, after which two oriented quads are drawn back to back. This class never alters
 * alpha.
 */
package net.lanvirel.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.lanvirel.extras.ExtraOrientedParticle;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class HeavyGreenSmokeParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	private final SpriteSet spriteSet;

	public static HeavyGreenSmokeParticleProvider provider(SpriteSet spriteSet) {
		return new HeavyGreenSmokeParticleProvider(spriteSet);
	}

	public static class HeavyGreenSmokeParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public HeavyGreenSmokeParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new HeavyGreenSmokeParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	/**
	 * Every particle gets size 0.2 and a lifetime of exactly 6. The spawn speeds are kept with a
	 * factor of 1.
	 */
	protected HeavyGreenSmokeParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		m_107250_(0.2f, 0.2f);
		this.f_107663_ = this.f_107663_ * 10;
		this.f_107225_ = 6;
		this.f_107226_ = 0.0F;
		this.f_107219_ = true;
		this.f_107215_ = vx * 1;
		this.f_107216_ = vy * 1;
		this.f_107217_ = vz * 1;
		m_108335_(spriteSet);
	}

	/**
	 * All instances return the single static render type.
	 */
	public ParticleRenderType m_7556_() {
		return extraTriggersParticleBlend;
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
	}

	private static final ParticleRenderType extraTriggersParticleBlend = new ParticleRenderType() {
		@Override
		public void m_6505_(BufferBuilder builder, TextureManager manager) {
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.enableBlend();
			RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
			// Setting the default blend explicitly keeps the state left by the previous render
			// type from leaking into this batch.
			RenderSystem.defaultBlendFunc();
			builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
		}

		@Override
		public void m_6294_(Tesselator tesselator) {
			// Depth writes and the default blend come back in finally, even if drawing throws.
			try {
				tesselator.m_85914_();
			} finally {
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}
		}

		@Override
		public String toString() {
			return "extra_particle_" + "heavy_green_smoke" + "_alpha";
		}
	};

	// orientation set through ExtraOrientedParticle.Facing; null means camera-facing
	private org.joml.Quaternionf extraTriggersFacing;

	/**
	 * For example, yaw 90 becomes a rotation of minus half pi about Y, combined with pitch about X
	 * and roll about Z. This is the only place the field is assigned.
	 */
	@Override
	public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
		// yaw is negated before building the YXZ rotation
		this.extraTriggersFacing = new org.joml.Quaternionf().rotationYXZ((float)Math.toRadians(-yaw), (float)Math.toRadians(pitch), (float)Math.toRadians(roll));
	}

	/**
	 * The back pass rotates a copy because JOML's rotateY changes its receiver, which would
	 * otherwise flip the stored facing on every render.
	 */
	@Override
	public void m_5744_(com.mojang.blaze3d.vertex.VertexConsumer buffer, net.minecraft.client.Camera camera, float partialTicks) {
		if (this.extraTriggersFacing == null) {
			super.m_5744_(buffer, camera, partialTicks);
			return;
		}
		// Render a fully oriented double-sided quad around the provided orientation
		extraTriggersFacingQuad(buffer, camera, this.extraTriggersFacing, partialTicks);
		// Render the back face by flipping 180 degrees on Y in local space
		extraTriggersFacingQuad(buffer, camera, new org.joml.Quaternionf(this.extraTriggersFacing).rotateY((float)Math.PI), partialTicks);
	}

	/**
	 * Draws one quad centred on the particle: a unit square in local XY, turned by rot and scaled
	 * so that each half-width equals size.
	 */
	private void extraTriggersFacingQuad(com.mojang.blaze3d.vertex.VertexConsumer buffer, net.minecraft.client.Camera camera, org.joml.Quaternionf rot, float partialTicks) {
		net.minecraft.world.phys.Vec3 cam = camera.m_90583_();
		// Each axis combines partialTicks with two coordinate fields through Mth.m_14139_, then
		// subtracts the camera position.
		float x = (float)(net.minecraft.util.Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - cam.f_82479_);
		float y = (float)(net.minecraft.util.Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - cam.f_82480_);
		float z = (float)(net.minecraft.util.Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - cam.f_82481_);
		float size = this.m_5902_(partialTicks);
		int light = this.m_6355_(partialTicks);
		// The vectors are created fresh because the transforms below mutate them.
		org.joml.Vector3f[] verts = new org.joml.Vector3f[] {
				new org.joml.Vector3f(1, -1, 0),
				new org.joml.Vector3f(1, 1, 0),
				new org.joml.Vector3f(-1, 1, 0),
				new org.joml.Vector3f(-1, -1, 0)
		};
		for (int k = 0; k < 4; ++k) {
			org.joml.Vector3f v = verts[k];
			// Because rotation comes first, size stretches the already turned square.
			v.rotate(rot).mul(size).add(x, y, z);
			// Corners 0 and 1 at x = 1 take one u bound, and 2 and 3 the other. Corners 1 and 2 at
			// y = 1 share one v bound.
			float u = (k < 2) ? this.m_5952_() : this.m_5970_();
			float vv = (k == 1 || k == 2) ? this.m_5951_() : this.m_5950_();
			buffer.m_5483_(v.x(), v.y(), v.z()).m_7421_(u, vv).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
		}
	}

}
