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
 * Sprite particle whose spin speeds up every tick. When given a facing, it draws as two
 * back-to-back quads in that orientation instead of the default path.
 */
@OnlyIn(Dist.CLIENT)
public class UrticateHairParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	private final SpriteSet spriteSet;
	private float angularVelocity;
	private float angularAcceleration;
	private Quaternionf extraTriggersFacing;

	public static UrticateHairParticleProvider provider(SpriteSet spriteSet) {
		return new UrticateHairParticleProvider(spriteSet);
	}

	public static class UrticateHairParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public UrticateHairParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new UrticateHairParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	protected UrticateHairParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.m_107250_(0.2f, 0.2f);
		this.f_107663_ *= 6;
		// The value is 100 plus (m_188503_(60) - 30), held at 1 or more by Math.max.
		this.f_107225_ = Math.max(1, 100 + (this.f_107223_.m_188503_(60) - 30));
		this.f_107226_ = 0.3f;
		this.f_107219_ = true;
		// Multiplying by 1 keeps the given spawn velocity.
		this.f_107215_ = vx * 1;
		this.f_107216_ = vy * 1;
		this.f_107217_ = vz * 1;
		this.angularVelocity = 0.1f;
		// The rate rises by 0.02 per tick with no cap. After 10 ticks the value has advanced 1.9
		// and the rate is 0.3.
		this.angularAcceleration = 0.02F;
		this.m_108335_(spriteSet);
	}

	@Override
	public ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107430_;
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
		// This is saved before the increment, so the two fields stay one tick apart.
		this.f_107204_ = this.f_107231_;
		this.f_107231_ += this.angularVelocity;
		this.angularVelocity += this.angularAcceleration;
	}

	@Override
	public void extraTriggersSetFacing(float yawDeg, float pitchDeg, float rollDeg) {
		// Yaw is negated and the degree angles are applied Y, X, Z. While the field is null, the
		// default render path is used.
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-yawDeg), (float) Math.toRadians(pitchDeg), (float) Math.toRadians(rollDeg));
	}

	@Override
	public void m_5744_(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
		// The facing is copied before rotateY because JOML quaternions rotate in place.
		if (this.extraTriggersFacing != null) {
			extraTriggersFacingQuad(vertexConsumer, camera, this.extraTriggersFacing, partialTicks);
			// Second quad turned half a revolution so the particle is visible from behind
			extraTriggersFacingQuad(vertexConsumer, camera, new Quaternionf(this.extraTriggersFacing).rotateY((float) Math.PI), partialTicks);
		} else {
			super.m_5744_(vertexConsumer, camera, partialTicks);
		}
	}

	/**
	 * Each axis blends two stored coordinates by partialTicks minus the camera position, giving
	 * camera-relative corners.
	 */
	private void extraTriggersFacingQuad(VertexConsumer buffer, Camera camera, Quaternionf rotation, float partialTicks) {
		Vec3 cameraPos = camera.m_90583_();
		float x = (float) (Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - cameraPos.f_82479_);
		float y = (float) (Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - cameraPos.f_82480_);
		float z = (float) (Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - cameraPos.f_82481_);

		float size = this.m_5902_(partialTicks);
		int light = this.m_6355_(partialTicks);

		// A single vector is reused; set() resets what the in-place calls changed last pass.
		Vector3f corner = new Vector3f();

		for (int i = 0; i < 4; ++i) {
			boolean right = i < 2;
			// The sequence (1,-1), (1,1), (-1,1), (-1,-1) walks the edge so the quad does not
			// cross itself.
			boolean top = (i == 1 || i == 2);

			float cx = right ? 1.0F : -1.0F;
			float cy = top ? 1.0F : -1.0F;

			// The ±1 corner times size makes the quad 2 × size across; 0.25 gives 0.5.
			corner.set(cx, cy, 0F).rotate(rotation).mul(size).add(x, y, z);

			float u = right ? this.m_5952_() : this.m_5970_();
			float v = top ? this.m_5951_() : this.m_5950_();

			buffer.m_5483_(corner.x, corner.y, corner.z).m_7421_(u, v).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
		}
	}
}
