/*
 * Client fire particle that spins slowly in its own plane and fades over the last 40% of its life.
 * The provider passes spawn data through to the constructor, and tick advances roll after the
 * host's movement step. Each frame, render recomputes alpha and then uses either the host's
 * camera-facing billboard, which reads roll, or a pair of fixed quads built from the rotation
 * stored by extraTriggersSetFacing, which does not. A shared static render type brackets the batch
 * with translucent blend and depth state.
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-only particle drawn with its own translucent render type. It spins at a slow constant
 * rate and fades out over the last 40% of its life. Once a facing is set, it draws as a fixed
 * two-sided quad instead of the default path.
 */
@OnlyIn(Dist.CLIENT)
public class HugeFireParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	private final SpriteSet spriteSet;
	/**
	 * The roll added on each tick, in radians.
	 */
	private float angularVelocity;
	/**
	 * Added to angularVelocity on each tick. It is zero here, so the spin rate never changes.
	 */
	private float angularAcceleration;

	public static HugeFireParticleProvider provider(SpriteSet spriteSet) {
		return new HugeFireParticleProvider(spriteSet);
	}

	public static class HugeFireParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public HugeFireParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle createParticle(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new HugeFireParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	protected HugeFireParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		// A zero-size box, and with hasPhysics off below, the box takes no part in collision.
		this.setSize(0, 0);
		// The drawn half-width is 160 times the host's starting quadSize, and corners at ±1 make
		// the quad twice that wide.
		this.quadSize *= 160;
		// The floor of 1 keeps lifetime positive, so the opacity ratio never divides by less than
		// 1.
		this.lifetime = Math.max(1, 20 + (this.random.nextInt(10) - 5));
		// With no gravity, the host tick adds no downward pull.
		this.gravity = 0;
		// With hasPhysics off, the host moves the particle by its velocity without testing blocks.
		this.hasPhysics = false;
		this.xd = vx * 1;
		this.yd = vy * 1;
		this.zd = vz * 1;
		// Zero acceleration keeps the spin constant: roll grows by exactly 0.01 on every
		// call.
		this.angularVelocity = 0.01F;
		this.angularAcceleration = 0;
		// One sprite is picked here and kept, since tick never changes it.
		this.pickSprite(spriteSet);
	}

	/**
	 * Every particle returns the same static instance, so they share one batch.
	 */
	public ParticleRenderType getRenderType() {
		return extraTriggersParticleBlend;
	}

	@Override
	public void tick() {
		// The host tick runs first and moves, ages and may remove the particle. The roll steps
		// below run after it either way.
		super.tick();
		// Copy before advancing, so oRoll always holds the value from one step earlier.
		this.oRoll = this.roll;
		// With velocity 0.01 and no acceleration, roll reaches 0.2 radians after 20 ticks.
		this.roll += this.angularVelocity;
		this.angularVelocity += this.angularAcceleration;
	}

	private static final ParticleRenderType extraTriggersParticleBlend = new ParticleRenderType() {
		public void begin(BufferBuilder bufferBuilder, TextureManager textureManager) {
			RenderSystem.enableDepthTest();
			// Depth test stays on but depth writes are off, so solid geometry hides these quads
			// while overlapping translucent quads do not hide each other.
			RenderSystem.depthMask(false);
			RenderSystem.enableBlend();
			RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
			// Standard source-alpha blending, so the fade alpha shows as translucency.
			RenderSystem.defaultBlendFunc();
			bufferBuilder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
		}

		public void end(Tesselator tessellator) {
			// The finally block puts the depth mask and blend function back even if drawing
			// throws.
			try {
				tessellator.end();
			} finally {
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}
		}

		@Override
		public String toString() {
			// The name given when this render type is printed.
			return "extra_particle_huge_fire_alpha";
		}
	};
	/**
	 * Null until a facing is set, and while it is null render uses the host billboard along with
	 * its roll.
	 */
	private Quaternionf extraTriggersFacing;

	@Override
	public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
		// Degrees become radians, applied in Y, X, Z order. Yaw is negated before use.
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), (float) Math.toRadians(roll));
	}

	@Override
	public void render(VertexConsumer buffer, Camera renderInfo, float partialTicks) {
		// Recomputed every frame from age plus the partial tick, so the fade moves smoothly
		// between steps.
		this.alpha = extraTriggersParticleOpacity((double) this.age + partialTicks, this.lifetime);
		// The oriented pair ignores roll, so the spin from tick shows only on the billboard path.
		if (extraTriggersFacing != null) {
			extraTriggersFacingQuad(buffer, renderInfo, extraTriggersFacing, partialTicks);
			// A second copy turned 180° about Y keeps the quad visible from behind.
			extraTriggersFacingQuad(buffer, renderInfo, new Quaternionf(extraTriggersFacing).rotateY((float) Math.PI), partialTicks);
		} else {
			super.render(buffer, renderInfo, partialTicks);
		}
	}

	/**
	 * Writes one quad: unit corners are rotated by rotation, scaled by getQuadSize and moved to
	 * the camera-relative interpolated position.
	 */
	private void extraTriggersFacingQuad(VertexConsumer buffer, Camera renderInfo, Quaternionf rotation, float partialTicks) {
		Vec3 view = renderInfo.getPosition();
		// Interpolated position minus camera position, because vertices here are camera-relative.
		float x = (float) (Mth.lerp(partialTicks, this.xo, this.x) - view.x);
		float y = (float) (Mth.lerp(partialTicks, this.yo, this.y) - view.y);
		float z = (float) (Mth.lerp(partialTicks, this.zo, this.z) - view.z);
		// The quad's half-width, since the corners sit at ±1.
		float scale = this.getQuadSize(partialTicks);
		int light = this.getLightColor(partialTicks);
		// One vector serves all four corners, because set overwrites it on each pass.
		Vector3f tempVector = new Vector3f();
		for (int i = 0; i < 4; i++) {
			// Corners in order i=0..3: (1,-1), (1,1), (-1,1), (-1,-1). An x of +1 takes getU1
			// and a y of +1 takes getV0.
			boolean minU = i < 2;
			boolean minV = i == 1 || i == 2;
			// Rotation comes before scale and translation, so the quad turns about its centre.
			// With identity rotation, scale 3 and offset (1, 0, 0), corner (1, -1, 0) ends at (4,
			// -3, 0).
			tempVector.set(minU ? 1 : -1, minV ? 1 : -1, 0).rotate(rotation).mul(scale).add(x, y, z);
			float u = minU ? this.getU1() : this.getU0();
			float v = minV ? this.getV0() : this.getV1();
			// All four corners share the same colour, fade alpha and light value.
			buffer.vertex(tempVector.x, tempVector.y, tempVector.z).uv(u, v).color(this.rCol, this.gCol, this.bCol, this.alpha).uv2(light).endVertex();
		}
	}

	// Fully opaque until the start fraction of the lifetime, then fades linearly to zero.
	private static float extraTriggersParticleOpacity(double age, double max) {
		// Example with start 0.6 and max 20: age 12 gives opacity 1, age 16 gives t=0.5 and
		// opacity 0.5, age 20 or more gives 0.
		double u = Math.max(0, Math.min(1, age / Math.max(1, max)));
		// The lifetime here is 15 to 24 (20 plus nextInt(10) minus 5), so fading starts somewhere
		// between age 9 and age 14.4.
		double start = 0.6;
		// t is 0 up to start, 1 at or past the end and linear between, so the opacity 1 - t falls
		// from 1 to 0.
		double t = u >= 1 ? 1 : u <= start ? 0 : (u - start) / (1 - start);
		return (float) (1 + -1 * t);
	}
}
