package net.lanvirel.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.extras.ExtraOrientedParticle;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Sprite particle that turns 0.11 per tick. Once given a facing, it draws as two back-to-back
 * quads in that orientation instead of the default path.
 */
@OnlyIn(Dist.CLIENT)
public class TormentSpirallingParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	private final SpriteSet spriteSet;
	private float angularVelocity;
	private float angularAcceleration;
	private Quaternionf extraTriggersFacing;

	public static TormentSpirallingParticleProvider provider(SpriteSet spriteSet) {
		return new TormentSpirallingParticleProvider(spriteSet);
	}

	public static class TormentSpirallingParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public TormentSpirallingParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new TormentSpirallingParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	protected TormentSpirallingParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.m_107250_(0, 0);
		this.f_107663_ *= 300;
		// The value is 50 plus (m_188503_(6) - 3), and Math.max keeps it at least 1 whatever the
		// call returns.
		this.f_107225_ = Math.max(1, 50 + (this.f_107223_.m_188503_(6) - 3));
		this.f_107226_ = 0f;
		this.f_107219_ = true;
		// A factor of 1 passes the spawn velocity through unchanged.
		this.f_107215_ = vx * 1;
		this.f_107216_ = vy * 1;
		this.f_107217_ = vz * 1;
		this.angularVelocity = 0.11F;
		// With zero acceleration the turn rate stays 0.11 per tick, so 20 ticks add 2.2.
		this.angularAcceleration = 0F;
		this.m_108335_(spriteSet);
	}

	@Override
	public ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107430_;
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
		// The old value is copied before advancing, so the two fields always hold consecutive
		// ticks.
		this.f_107204_ = this.f_107231_;
		this.f_107231_ += this.angularVelocity;
		this.angularVelocity += this.angularAcceleration;
	}

	@Override
	public void extraTriggersSetFacing(float yawDeg, float pitchDeg, float rollDeg) {
		// Yaw is negated, and the degrees are converted and applied in Y, X, Z order. Until this
		// runs the field is null and rendering takes the default path.
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-yawDeg), (float) Math.toRadians(pitchDeg), (float) Math.toRadians(rollDeg));
	}

	@Override
	public void m_5744_(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
		// The facing is copied before rotateY because JOML rotates in place, and flipping the
		// stored one would carry into every later frame.
		if (this.extraTriggersFacing != null) {
			extraTriggersFacingQuad(vertexConsumer, camera, this.extraTriggersFacing, partialTicks);
			// Second quad turned half a revolution so the particle is visible from behind
			extraTriggersFacingQuad(vertexConsumer, camera, new Quaternionf(this.extraTriggersFacing).rotateY((float) Math.PI), partialTicks);
		} else {
			super.m_5744_(vertexConsumer, camera, partialTicks);
		}
	}

	/**
	 * Each axis blends two stored coordinates by partialTicks and subtracts the camera position,
	 * so the vertices are camera-relative.
	 */
	private void extraTriggersFacingQuad(VertexConsumer buffer, Camera camera, Quaternionf rotation, float partialTicks) {
		Vec3 cameraPos = camera.m_90583_();
		float x = (float) (Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - cameraPos.f_82479_);
		float y = (float) (Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - cameraPos.f_82480_);
		float z = (float) (Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - cameraPos.f_82481_);

		float size = this.m_5902_(partialTicks);
		int light = this.m_6355_(partialTicks);

		// One vector is reused for all corners. set() resets it each pass because rotate, mul and
		// add modify it in place.
		Vector3f corner = new Vector3f();

		for (int i = 0; i < 4; ++i) {
			boolean right = i < 2;
			// The corners go (1,-1), (1,1), (-1,1), (-1,-1), around the edge, so the four vertices
			// form one quad rather than a crossed one.
			boolean top = (i == 1 || i == 2);

			float cx = right ? 1.0F : -1.0F;
			float cy = top ? 1.0F : -1.0F;

			// The unit corner spans ±1, so the quad is 2 × size across; a size of 0.25 gives 0.5.
			corner.set(cx, cy, 0F).rotate(rotation).mul(size).add(x, y, z);

			float u = right ? this.m_5952_() : this.m_5970_();
			float v = top ? this.m_5951_() : this.m_5950_();

			buffer.m_5483_(corner.x, corner.y, corner.z).m_7421_(u, v).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
		}
	}
}
