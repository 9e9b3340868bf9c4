/*
 * Client-only particle whose provider builds each instance from one shared SpriteSet, drawn with
 * its own render type that blends and depth-tests with depth writes off for the batch. Until
 * extraTriggersSetFacing is called, the inherited path draws it. After that, m_5744_ instead emits
 * two fixed-orientation quads built by extraTriggersFacingQuad. Its m_6355_ override returns a
 * constant that the fixed quads also use for every vertex.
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
public class SmallWhiteGlowSmokeParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	private final SpriteSet spriteSet;

	public static SmallWhiteGlowSmokeParticleProvider provider(SpriteSet spriteSet) {
		return new SmallWhiteGlowSmokeParticleProvider(spriteSet);
	}

	public static class SmallWhiteGlowSmokeParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public SmallWhiteGlowSmokeParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		/**
		 * typeIn is ignored; position and speed go to the constructor unchanged.
		 */
		@Override
		public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new SmallWhiteGlowSmokeParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}

	protected SmallWhiteGlowSmokeParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		// Only the position reaches super; the speeds are copied afterwards, multiplied by 1.0, so
		// they arrive unchanged.
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.m_107250_(0.0F, 0.0F);
		this.f_107663_ *= 8.0F;
		this.f_107225_ = 18;
		this.f_107226_ = 0.0F;
		this.f_107219_ = false;
		this.f_107215_ = vx * 1.0;
		this.f_107216_ = vy * 1.0;
		this.f_107217_ = vz * 1.0;
		m_108335_(spriteSet);
	}

	// Always rendered at full brightness
	@Override
	public int m_6355_(float partialTick) {
		// extraTriggersFacingQuad reads this through m_6355_, so the fixed quads get the same
		// constant as the inherited path.
		return 15728880;
	}

	public ParticleRenderType m_7556_() {
		return extraTriggersParticleBlend;
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
	}

	/**
	 * Depth testing stays on but depth writes are off, so these blended quads are hidden behind
	 * nearer opaque geometry without hiding one another.
	 */
	private static final ParticleRenderType extraTriggersParticleBlend = new ParticleRenderType() {
		public void m_6505_(BufferBuilder bufferBuilder, TextureManager textureManager) {
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.enableBlend();
			RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
			RenderSystem.defaultBlendFunc();
			bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
		}

		public void m_6294_(Tesselator tesselator) {
			// The finally block restores depth writes and the default blend function even if the
			// draw throws, so later render types do not inherit depthMask(false).
			try {
				tesselator.m_85914_();
			} finally {
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}
		}

		@Override
		public String toString() {
			return "extra_particle_small_white_glow_smoke_alpha";
		}
	};

	private Quaternionf extraTriggersFacing;

	@Override
	public void extraTriggersSetFacing(float x, float y, float z) {
		// Angles arrive in degrees. JOML rotationYXZ takes the Y angle first, then X, then Z, and
		// x is negated, so x = 90 gives -90 degrees about Y. Each call replaces the earlier
		// facing.
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-x), (float) Math.toRadians(y), (float) Math.toRadians(z));
	}

	@Override
	public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
		if (extraTriggersFacing != null) {
			extraTriggersFacingQuad(buffer, camera, extraTriggersFacing, partialTick);
			// The second quad is the same rotation turned pi radians about its own Y axis, so a
			// copy faces the opposite side of the plane. The return keeps the inherited path from
			// drawing a third quad.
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
		float size = m_5902_(partialTick);
		int light = m_6355_(partialTick);
		Vector3f corner = new Vector3f();
		// The corners come out as (1,-1), (1,1), (-1,1), (-1,-1), one loop around the quad.
		// corner.set resets the reused vector on each pass, so no rotation or offset carries over.
		for (int c = 0; c < 4; c++) {
			boolean isRight = (c < 2);
			boolean isTop = (c == 1 || c == 2);
			corner.set(isRight ? 1.0f : -1.0f, isTop ? 1.0f : -1.0f, 0.0f);
			corner.rotate(rotation).mul(size).add(px, py, pz);
			float u = isRight ? m_5952_() : m_5970_();
			float v = isTop ? m_5951_() : m_5950_();
			buffer.m_5483_(corner.x, corner.y, corner.z).m_7421_(u, v).m_85950_(f_107227_, f_107228_, f_107229_, f_107230_).m_85969_(light).m_5752_();
		}
	}
}
