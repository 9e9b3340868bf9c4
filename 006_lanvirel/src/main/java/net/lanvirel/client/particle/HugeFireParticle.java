/*
 * Draws a client-side particle as a flat textured square that turns a little each tick and fades
 * out over its last 40% of f_107225_. A nested provider creates each instance and hands it the
 * shared sprite set. Each frame, m_5744_ recomputes the opacity from age. If
 * extraTriggersSetFacing has been called, it builds two back-to-back quads turned by that facing;
 * otherwise it defers to the inherited drawing. The static render type brackets the batch: it
 * switches depth writes off and blending on, then restores both afterwards.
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
public class HugeFireParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	private final SpriteSet spriteSet;
	/**
	 * Added to f_107231_ on every tick. It starts at 0.01 and grows by angularAcceleration, which
	 * stays 0, so each tick steps by the same 0.01.
	 */
	private float angularVelocity;
	private float angularAcceleration;

	/**
	 * Returns a new provider bound to spriteSet, so every particle it creates shares that one
	 * sprite set.
	 */
	public static HugeFireParticleProvider provider(SpriteSet spriteSet) {
		return new HugeFireParticleProvider(spriteSet);
	}

	public static class HugeFireParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public HugeFireParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		/**
		 * Builds one particle per spawn call, passing the position and speeds straight through
		 * along with the provider's sprite set.
		 */
		@Override
		public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new HugeFireParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	protected HugeFireParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.m_107250_(0, 0);
		this.f_107663_ *= 160;
		// 20 plus m_188503_(10) minus 5, floored at 1 by Math.max. This is the max that the
		// opacity fade divides age by, so a larger value stretches the fade.
		this.f_107225_ = Math.max(1, (int) (20 + (this.f_107223_.m_188503_(10) - 5)));
		this.f_107226_ = 0;
		this.f_107219_ = false;
		// Multiplying by 1 leaves each spawn speed as given.
		this.f_107215_ = vx * (double) 1;
		this.f_107216_ = vy * (double) 1;
		this.f_107217_ = vz * (double) 1;
		this.angularVelocity = 0.01F;
		this.angularAcceleration = 0;
		this.m_108335_(spriteSet);
	}

	public ParticleRenderType m_7556_() {
		return extraTriggersParticleBlend;
	}

	@Override
	public void m_5989_() {
		// The inherited tick runs first. f_107204_ then keeps the value f_107231_ had before this
		// tick's step, so the two fields always hold the last two values.
		super.m_5989_();
		this.f_107204_ = this.f_107231_;
		this.f_107231_ += this.angularVelocity;
		this.angularVelocity += this.angularAcceleration;
	}

	/**
	 * Setup enables depth testing but turns off depth writes, enables blending with the default
	 * function, binds TextureAtlas.f_118260_ to slot 0 and starts the buffer in QUADS mode, so
	 * every four vertices form one square.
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
			// The finally block turns depth writes back on and resets blending even if m_85914_
			// throws, so later rendering never inherits the disabled depth mask.
			try {
				tessellator.m_85914_();
			} finally {
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}
		}

		@Override
		public String toString() {
			return "extra_particle_huge_fire_alpha";
		}
	};
	/**
	 * Null until extraTriggersSetFacing runs; while null, m_5744_ leaves drawing to the
	 * superclass.
	 */
	private Quaternionf extraTriggersFacing;

	@Override
	public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
		// Yaw is negated, and all three angles are turned from degrees into radians before a Y,
		// then X, then Z rotation is built.
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), (float) Math.toRadians(roll));
	}

	@Override
	public void m_5744_(VertexConsumer buffer, Camera renderInfo, float partialTicks) {
		// Recomputed every frame from age plus partialTicks, so the fade moves smoothly between
		// ticks rather than in whole-tick steps.
		this.f_107230_ = extraTriggersParticleOpacity((double) this.f_107224_ + partialTicks, this.f_107225_);
		if (extraTriggersFacing != null) {
			extraTriggersFacingQuad(buffer, renderInfo, extraTriggersFacing, partialTicks);
			// JOML's rotateY changes its receiver, so the copy keeps the stored facing intact. The
			// half turn about local Y gives a second square facing the opposite way.
			extraTriggersFacingQuad(buffer, renderInfo, new Quaternionf(extraTriggersFacing).rotateY((float) Math.PI), partialTicks);
		} else {
			super.m_5744_(buffer, renderInfo, partialTicks);
		}
	}

	/**
	 * Places the square around the particle relative to the camera. Each centre coordinate is
	 * Mth.m_14139_ of partialTicks over the previous and current values, minus the camera
	 * position.
	 */
	private void extraTriggersFacingQuad(VertexConsumer buffer, Camera renderInfo, Quaternionf rotation, float partialTicks) {
		Vec3 view = renderInfo.m_90583_();
		float x = (float) (Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - view.f_82479_);
		float y = (float) (Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - view.f_82480_);
		float z = (float) (Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - view.f_82481_);
		float scale = this.m_5902_(partialTicks);
		int light = this.m_6355_(partialTicks);
		Vector3f tempVector = new Vector3f();
		// The corners run (1,-1), (1,1), (-1,1), (-1,-1), going around the square as QUADS mode
		// needs. Vertex 0 takes m_5952_ and m_5950_ and vertex 2 takes m_5970_ and m_5951_, so
		// opposite corners get opposite texture bounds.
		for (int i = 0; i < 4; i++) {
			boolean minU = i < 2;
			boolean minV = i == 1 || i == 2;
			// The unit corner is rotated, then scaled by m_5902_, then moved to the centre.
			// Offsetting before rotating would swing the whole square about the camera.
			tempVector.set(minU ? 1 : -1, minV ? 1 : -1, 0).rotate(rotation).mul(scale).add(x, y, z);
			float u = minU ? this.m_5952_() : this.m_5970_();
			float v = minV ? this.m_5951_() : this.m_5950_();
			buffer.m_5483_(tempVector.x, tempVector.y, tempVector.z).m_7421_(u, v).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
		}
	}

	// Fully opaque until the start fraction of the lifetime, then fades linearly to zero.
	private static float extraTriggersParticleOpacity(double age, double max) {
		// Example with max 20: at age 10, u is 0.5, at or below 0.6, so opacity is 1. At age 16, u
		// is 0.8 and t is 0.2 / 0.4 = 0.5, giving 0.5. From age 20 on, u clamps to 1 and opacity
		// is 0. Math.max(1, max) keeps a zero max from dividing by zero.
		double u = Math.max(0, Math.min(1, age / Math.max(1, max)));
		double start = 0.6;
		double t = u >= 1 ? 1 : u <= start ? 0 : (u - start) / (1 - start);
		return (float) (1 + -1 * t);
	}
}
