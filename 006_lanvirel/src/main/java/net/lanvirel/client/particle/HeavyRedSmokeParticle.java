/*
 * Builds a client-only textured particle and its provider, and renders it through a shared blended
 * render type. The provider hands its sprite set to each new particle, and the constructor sets
 * size, counters and the given velocity before drawing a sprite from that set. Until
 * extraTriggersSetFacing is called, rendering is left to the superclass. After that call, every
 * render emits a front quad and a back quad at the stored orientation.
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
public class HeavyRedSmokeParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	private final SpriteSet spriteSet;

	public static HeavyRedSmokeParticleProvider provider(SpriteSet spriteSet) {
		return new HeavyRedSmokeParticleProvider(spriteSet);
	}

	public static class HeavyRedSmokeParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public HeavyRedSmokeParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		/**
		 * typeIn plays no part in the result. Each particle receives the sprite set held by this
		 * provider.
		 */
		public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new HeavyRedSmokeParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	protected HeavyRedSmokeParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.m_107250_(0.2F, 0.2F);
		// This scales whatever value the superclass constructor left in f_107663_ tenfold, rather
		// than replacing it.
		this.f_107663_ = this.f_107663_ * 10.0F;
		this.f_107225_ = 6;
		this.f_107226_ = 0.0F;
		this.f_107219_ = true;
		this.f_107215_ = vx * 1.0D;
		this.f_107216_ = vy * 1.0D;
		this.f_107217_ = vz * 1.0D;

		// This is placed after spriteSet is assigned, since it reads that field.
		this.m_108335_(this.spriteSet);
	}

	public ParticleRenderType m_7556_() {
		return extraTriggersParticleBlend;
	}

	public void m_5989_() {
		super.m_5989_();

	}

	/**
	 * A single static instance is returned by m_7556_ for every particle of this class.
	 */
	private static final ParticleRenderType extraTriggersParticleBlend = new ParticleRenderType() {
		@SuppressWarnings("deprecation")
		public void m_6505_(BufferBuilder bufferBuilder, TextureManager textureManager) {
			RenderSystem.enableDepthTest();
			// With depth writes off during the batch, overlapping translucent quads do not hide
			// one another by draw order. Writes are restored when the batch ends.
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
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}
		}

		public String toString() {
			return "extra_particle_heavy_red_smoke_alpha";
		}
	};
	private Quaternionf extraTriggersFacing;

	@Override
	public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
		// Degrees are converted to radians, and yaw is negated before use. Rotations apply in the
		// order Y, X, Z.
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), (float) Math.toRadians(roll));
	}

	@Override
	public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
		// The facing field is null until extraTriggersSetFacing runs. A particle that never
		// receives a facing keeps the superclass drawing path.
		if (this.extraTriggersFacing != null) {
			extraTriggersFacingQuad(buffer, camera, extraTriggersFacing, partialTicks);
			// A copy rotated by pi about its local Y axis supplies the opposite face, so the card
			// shows a face toward both sides.
			extraTriggersFacingQuad(buffer, camera, new Quaternionf(extraTriggersFacing).rotateY((float) Math.PI), partialTicks);
		} else {
			super.m_5744_(buffer, camera, partialTicks);
		}
	}

	private void extraTriggersFacingQuad(VertexConsumer buffer, Camera camera, Quaternionf quaternion, float partialTicks) {
		// The quad is built relative to the camera position returned by m_90583_: those
		// coordinates are subtracted from the particle position.
		Vec3 cameraPos = camera.m_90583_();
		float x = (float) (Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - cameraPos.f_82479_);
		float y = (float) (Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - cameraPos.f_82480_);
		float z = (float) (Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - cameraPos.f_82481_);
		float scale = m_5902_(partialTicks);
		int light = m_6355_(partialTicks);
		Vector3f vertex = new Vector3f();

		for (int j = 0; j < 4; ++j) {
			boolean right = j < 2;
			// For j from 0 to 3, the corners are (1,-1), (1,1), (-1,1), (-1,-1), walking once
			// around the quad. The texture coordinates follow the same right and top flags.
			boolean top = j == 1 || j == 2;
			// The order is rotate, scale, translate. Scale therefore sets the half-width, so a
			// scale of 0.25 gives a quad half a unit across.
			vertex.set(right ? 1.0f : -1.0f, top ? 1.0f : -1.0f, 0.0f).rotate(quaternion).mul(scale).add(x, y, z);
			float u = right ? this.m_5952_() : this.m_5970_();
			float v = top ? this.m_5951_() : this.m_5950_();
			buffer.m_5483_(vertex.x, vertex.y, vertex.z)
					.m_7421_(u, v)
					.m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_)
					.m_85969_(light)
					.m_5752_();
		}
	}
}
