/*
 * Draws a client-side particle as two back-to-back textured squares that spin faster each tick,
 * fade out and shrink over a fixed f_107225_ of 20. A nested provider creates each instance with a
 * shared sprite set. Every frame, opacity is recomputed from age, and m_5902_ is scaled by an age
 * factor used by both quad builders. The squares follow the facing from extraTriggersSetFacing
 * when one is set; otherwise they follow the angles from SinkholeOrientationProcedure.execute()
 * plus a roll taken from the last two tick values. m_6355_ returns a fixed value used as light on
 * every vertex.
 */
package net.lanvirel.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.lanvirel.extras.ExtraOrientedParticle;
import net.lanvirel.procedures.SinkholeOrientationProcedure;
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
public class SinkPortalParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	private final SpriteSet spriteSet;
	private float angularVelocity;
	/**
	 * Added to angularVelocity on each tick, so the spin speeds up by a constant 0.3 per tick.
	 */
	private float angularAcceleration;

	/**
	 * Returns a new provider bound to spriteSet; each particle it makes shares that sprite set.
	 */
	public static SinkPortalParticleProvider provider(SpriteSet spriteSet) {
		return new SinkPortalParticleProvider(spriteSet);
	}

	public static class SinkPortalParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public SinkPortalParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		/**
		 * Builds one particle per spawn call, with the given position and speeds and the
		 * provider's sprite set.
		 */
		@Override
		public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new SinkPortalParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	protected SinkPortalParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.m_107250_(0.2f, 0.2f);
		this.f_107663_ *= 20;
		// Fixed at 20, so both fades divide age by 20: opacity starts to fall after age 6 (0.3 of
		// 20) and size after age 4 (0.2 of 20).
		this.f_107225_ = (int) 20;
		this.f_107226_ = 0F;
		this.f_107219_ = true;
		this.f_107215_ = vx * (double) 1;
		this.f_107216_ = vy * (double) 1;
		this.f_107217_ = vz * (double) 1;
		// The tick adds 20 to f_107231_ on the first tick, 20.3 on the second, 20.6 on the third,
		// and so on. The sink-axis path uses that value as a Z rotation in radians.
		this.angularVelocity = 20;
		this.angularAcceleration = (float) 0.3;
		this.m_108335_(spriteSet);
	}

	/**
	 * Returns the same value whatever partialTick is; both quad builders read it as light, so
	 * every vertex gets identical lighting.
	 */
	@Override
	public int m_6355_(float partialTick){
		return 0xF000F0; 
	}

	@Override
	public ParticleRenderType m_7556_() {
		return extraTriggersParticleBlend;
	}

	@Override
	public void m_5744_(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
		// Recomputed each frame from age plus partialTicks, so the fade is smooth between ticks.
		this.f_107230_ = extraTriggersParticleOpacity((double) this.f_107224_ + partialTicks, this.f_107225_);
		
		// An explicit facing takes priority; the early return skips the sink-axis orientation
		// completely.
		if (extraTriggersFacing != null) {
			extraTriggersFacingQuad(vertexConsumer, camera, extraTriggersFacing, partialTicks);
			extraTriggersFacingQuad(vertexConsumer, camera, new Quaternionf(extraTriggersFacing).rotateY((float)Math.PI), partialTicks);
			return;
		}
		
		// Queried on every frame for every particle. The three components of the returned vector
		// become X, Y and Z angles in radians.
		Vec3 sinkAxis = net.lanvirel.procedures.SinkholeOrientationProcedure.execute();
		Quaternionf baseRotation = new Quaternionf().rotationXYZ((float)sinkAxis.m_7096_(), (float)sinkAxis.m_7098_(), (float)sinkAxis.m_7094_());
		
		// Mth.m_14179_ of partialTicks over f_107204_ and f_107231_ gives this frame's roll.
		// Applied after the base rotation, it spins the square about its own Z axis.
		float interpolatedRoll = Mth.m_14179_(partialTicks, f_107204_, f_107231_);
		baseRotation.rotateZ(interpolatedRoll);
		
		renderRotatedQuad(vertexConsumer, camera, baseRotation, partialTicks);
		
		// Multiplying a copy by a Y half turn matches rotateY. It yields a second square facing
		// the other way and leaves baseRotation as it was.
		Quaternionf flippedRotation = new Quaternionf(baseRotation).mul(new Quaternionf().rotateY((float)Math.PI));
		renderRotatedQuad(vertexConsumer, camera, flippedRotation, partialTicks);
	}

	/**
	 * Emits one square of four camera-relative vertices. Its centre is Mth.m_14139_ of
	 * partialTicks over the previous and current coordinates, minus the camera position.
	 */
	private void renderRotatedQuad(VertexConsumer vertexConsumer, Camera camera, Quaternionf rotation, float partialTicks) {
		net.minecraft.world.phys.Vec3 camPos = camera.m_90583_();
		float cx = (float)(Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - camPos.m_7096_());
		float cy = (float)(Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - camPos.m_7098_());
		float cz = (float)(Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - camPos.m_7094_());
		float quadSize = this.m_5902_(partialTicks);
		
		float u0 = this.m_5970_(), u1 = this.m_5952_();
		float v0 = this.m_5951_(), v1 = this.m_5950_();
		int brightness = this.m_6355_(partialTicks);
		
		// Corner i pairs with uvs[i]. For example, (1,-1) gets u1 and v1, which are m_5952_ and
		// m_5950_. This matches the mapping in extraTriggersFacingQuad, so both paths show the
		// sprite the same way round.
		float[][] corners = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
		float[][] uvs = {{u1, v1}, {u1, v0}, {u0, v0}, {u0, v1}};

		for (int i = 0; i < 4; ++i) {
			// Each corner is rotated, then scaled by m_5902_, which already includes the age
			// shrink, then moved to the centre, so the square turns about its own middle.
			Vector3f corner = new Vector3f(corners[i][0], corners[i][1], 0).rotate(rotation).mul(quadSize).add(cx, cy, cz);
			vertexConsumer.m_5483_((double)corner.x(), (double)corner.y(), (double)corner.z())
				.m_7421_(uvs[i][0], uvs[i][1])
				.m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_)
				.m_85969_(brightness)
				.m_5752_();
		}
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
		// Keeps the pre-step value so the render can blend between the last two rolls.
		this.f_107204_ = this.f_107231_;
		this.f_107231_ += this.angularVelocity;
		this.angularVelocity += this.angularAcceleration;
	}

	/**
	 * Setup enables depth testing with depth writes off, enables default blending, binds
	 * TextureAtlas.f_118260_ to slot 0 and starts a QUADS buffer of four vertices per square.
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

		public void m_6294_(Tesselator tessellator) {
			// The finally block re-enables depth writes and resets blending even if m_85914_
			// throws.
			try {
				tessellator.m_85914_();
			} finally {
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}
		}

		public String toString() {
			return "extra_particle_sink_portal_alpha";
		}
	};
	/**
	 * Null until extraTriggersSetFacing is called; while null, m_5744_ uses the sink axis instead.
	 */
	private Quaternionf extraTriggersFacing;

	@Override
	public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
		// Yaw is negated, and all angles are converted from degrees to radians for a Y, X, Z
		// rotation.
		this.extraTriggersFacing = new Quaternionf()
				.rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), (float) Math.toRadians(roll));
	}

	/**
	 * Builds the same four-vertex square as renderRotatedQuad, choosing each corner's texture
	 * bounds from the signs of its coordinates.
	 */
	private void extraTriggersFacingQuad(VertexConsumer buffer, Camera renderInfo, Quaternionf rotation, float partialTicks) {
		net.minecraft.world.phys.Vec3 view = renderInfo.m_90583_();
		float x = (float) (Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - view.f_82479_);
		float y = (float) (Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - view.f_82480_);
		float z = (float) (Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - view.f_82481_);
		float scale = this.m_5902_(partialTicks);
		int light = this.m_6355_(partialTicks);
		Vector3f tempVector = new Vector3f();
		for (int i = 0; i < 4; i++) {
			boolean minU = i < 2;
			boolean minV = i == 1 || i == 2;
			tempVector.set(minU ? 1 : -1, minV ? 1 : -1, 0).rotate(rotation).mul(scale).add(x, y, z);
			float u = minU ? this.m_5952_() : this.m_5970_();
			float v = minV ? this.m_5951_() : this.m_5950_();
			buffer.m_5483_(tempVector.x, tempVector.y, tempVector.z).m_7421_(u, v).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
		}
	}

	// Fully opaque until the start fraction of the lifetime, then fades linearly to zero.
	private static float extraTriggersParticleOpacity(double age, double max) {
		// Example with max 20: at age 10, u is 0.5 and t is 0.2 / 0.7 ≈ 0.286, so opacity is about
		// 0.714. At age 6 or less it stays 1, and from age 20 on it is 0.
		double u = Math.max(0, Math.min(1, age / Math.max(1, max)));
		double start = 0.3;
		double t = u >= 1 ? 1 : u <= start ? 0 : (u - start) / (1 - start);
		return (float) (1 + -1 * t);
	}

	// Full size until the start fraction of the lifetime, then shrinks linearly to zero.
	private float extraTriggersAgeScale(float partialTicks) {
		// Example with f_107225_ 20: at age 12, u is 0.6 and t is 0.4 / 0.8 = 0.5, so the square
		// is drawn at half the inherited size. At age 20 it reaches 0.
		double u = Math.max(0, Math.min(1, ((double) this.f_107224_ + partialTicks) / Math.max(1.0, this.f_107225_)));
		double start = 0.2;
		double t = u >= 1 ? 1 : u <= start ? 0 : (u - start) / (1 - start);
		return (float) (1 + -1 * t);
	}

	@Override
	public float m_5902_(float partialTicks) {
		// Both quad builders take their scale from here, so the shrink applies to the facing path
		// and the sink-axis path alike.
		return super.m_5902_(partialTicks) * this.extraTriggersAgeScale(partialTicks);
	}
}
