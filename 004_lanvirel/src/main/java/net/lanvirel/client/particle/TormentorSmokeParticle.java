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

/**
 * Smoke sprite drawn with its own render state. Its last color value fades over the lifetime, and
 * it can take a facing like the spiralling particles.
 */
@OnlyIn(Dist.CLIENT)
public class TormentorSmokeParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	private final SpriteSet spriteSet;

	public static TormentorSmokeParticleProvider provider(SpriteSet spriteSet) {
		return new TormentorSmokeParticleProvider(spriteSet);
	}

	public static class TormentorSmokeParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public TormentorSmokeParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new TormentorSmokeParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	protected TormentorSmokeParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.m_107250_(0, 0);
		this.f_107663_ *= 350;
		// The value is 40 plus (m_188503_(20) - 10), never below 1.
		this.f_107225_ = Math.max(1, 40 + (this.f_107223_.m_188503_(20) - 10));
		this.f_107226_ = 0f;
		this.f_107219_ = false;
		// A factor of 1 keeps the spawn velocity unchanged.
		this.f_107215_ = vx * 1;
		this.f_107216_ = vy * 1;
		this.f_107217_ = vz * 1;
		this.m_108335_(spriteSet);
	}

	@Override
	public ParticleRenderType m_7556_() {
		return extraTriggersParticleBlend;
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
	}

	/**
	 * Shared render state for every smoke particle.
	 */
	private static final ParticleRenderType extraTriggersParticleBlend = new ParticleRenderType() {
		@Override
		public void m_6505_(BufferBuilder buffer, TextureManager textureManager) {
			RenderSystem.m_69482_();
			// This false is undone by the true set in the end method, so later render types do not
			// inherit it.
			RenderSystem.m_69458_(false);
			RenderSystem.m_69478_();
			RenderSystem.m_157456_(0, TextureAtlas.f_118260_);
			RenderSystem.m_69453_();

			// Vertex calls in the quad builder must follow the format begun here, four vertices
			// per quad.
			buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
		}

		@Override
		public void m_6294_(Tesselator tessellator) {
			// The finally block restores state even if drawing throws, so the false from begin
			// never leaks.
			try {
				tessellator.m_85914_();
			} finally {
				RenderSystem.m_69458_(true);
				RenderSystem.m_69453_();
			}
		}

		@Override
		public String toString() {
			return "extra_particle_tormentor_smoke_alpha";
		}
	};
	private Quaternionf extraTriggersFacing;

	@Override
	public void extraTriggersSetFacing(float yawDeg, float pitchDeg, float rollDeg) {
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-yawDeg), (float) Math.toRadians(pitchDeg), (float) Math.toRadians(rollDeg));
	}

	@Override
	public void m_5744_(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
		// This is set each frame before either branch, so both the facing quads and the default
		// path use the faded value. Adding partialTicks makes the fade smooth between ticks.
		this.f_107230_ = extraTriggersParticleOpacity((double) this.f_107224_ + (double) partialTicks, (double) this.f_107225_);
		// The stored facing is copied before rotateY because JOML rotates in place.
		if (this.extraTriggersFacing != null) {
			extraTriggersFacingQuad(vertexConsumer, camera, this.extraTriggersFacing, partialTicks);
			// Second quad turned half a revolution so the particle is visible from behind
			extraTriggersFacingQuad(vertexConsumer, camera, new Quaternionf(this.extraTriggersFacing).rotateY((float) Math.PI), partialTicks);
		} else {
			super.m_5744_(vertexConsumer, camera, partialTicks);
		}
	}

	/**
	 * Vertices are camera-relative: each axis blends two stored coordinates by partialTicks, then
	 * subtracts the camera position.
	 */
	private void extraTriggersFacingQuad(VertexConsumer buffer, Camera camera, Quaternionf rotation, float partialTicks) {
		Vec3 cameraPos = camera.m_90583_();
		float x = (float) (Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - cameraPos.f_82479_);
		float y = (float) (Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - cameraPos.f_82480_);
		float z = (float) (Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - cameraPos.f_82481_);

		float size = this.m_5902_(partialTicks);
		int light = this.m_6355_(partialTicks);

		// The vector is reused; set() resets it since rotate, mul and add mutate it.
		Vector3f corner = new Vector3f();

		for (int i = 0; i < 4; ++i) {
			boolean right = i < 2;
			// Perimeter order (1,-1), (1,1), (-1,1), (-1,-1) keeps the quad from crossing itself.
			boolean top = (i == 1 || i == 2);

			float cx = right ? 1.0F : -1.0F;
			float cy = top ? 1.0F : -1.0F;

			corner.set(cx, cy, 0F).rotate(rotation).mul(size).add(x, y, z);

			float u = right ? this.m_5952_() : this.m_5970_();
			float v = top ? this.m_5951_() : this.m_5950_();

			buffer.m_5483_(corner.x, corner.y, corner.z).m_7421_(u, v).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
		}
	}

	// Fully opaque for the first 60% of the lifetime, then fades linearly to transparent
	private static float extraTriggersParticleOpacity(double age, double lifetime) {
		// Lifetime is floored at 1 to avoid dividing by zero, and p is clamped to 0..1.
		double p = Math.max(0.0, Math.min(1.0, age / Math.max(1.0, lifetime)));
		double start = 0.6;
		// With lifetime 40: age 20 gives p 0.5 and opacity 1, age 32 gives p 0.8 and opacity 0.5,
		// and age 40 or more gives 0.
		double u = (p >= 1.0) ? 1.0 : (p <= start ? 0.0 : (p - start) / (1.0 - start));
		return (float) (1.0 + -1.0 * u);
	}
}
