/*
 * Client smoke particle that drifts at its spawn velocity, passes through blocks, lives 30 to 49
 * ticks and fades out late in its life. The provider creates each particle with the shared sprite
 * set. Every frame, render recomputes alpha from the fractional age. It then draws either the
 * superclass billboard or, once extraTriggersSetFacing has stored a rotation, two back-to-back
 * quads in that fixed orientation. Both paths are batched under a custom blended render type. At
 * the end of each batch, that type restores depth writes and the default blend function.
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
		public Particle createParticle(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new TormentorSmokeParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	protected TormentorSmokeParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.setSize(0, 0);
		// Scales the superclass's default quad size by 350.
		this.quadSize *= 350;
		// The value is 40 plus (nextInt(20) - 10), never below 1.
		this.lifetime = Math.max(1, 40 + (this.random.nextInt(20) - 10));
		this.gravity = 0f;
		// Without physics the particle moves through blocks instead of colliding with them.
		this.hasPhysics = false;
		this.xd = vx * 1;
		this.yd = vy * 1;
		this.zd = vz * 1;
		this.pickSprite(spriteSet);
	}

	@Override
	public ParticleRenderType getRenderType() {
		// Returns the shared blended type below, so the alpha set in render mixes with what lies
		// behind instead of being drawn opaque.
		return extraTriggersParticleBlend;
	}

	@Override
	public void tick() {
		super.tick();
	}

	/**
	 * A single instance is shared by every smoke particle, so the particle engine draws all of
	 * them in one batch between begin and end.
	 */
	private static final ParticleRenderType extraTriggersParticleBlend = new ParticleRenderType() {
		@Override
		public void begin(BufferBuilder buffer, TextureManager textureManager) {
			RenderSystem.enableDepthTest();
			// Depth testing stays on so solid geometry hides the smoke, but depth writes are off
			// so overlapping translucent quads do not hide each other.
			RenderSystem.depthMask(false);
			RenderSystem.enableBlend();
			// Binds the particle atlas so the UVs from the picked sprite resolve against it.
			RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
			RenderSystem.defaultBlendFunc();

			// Opens a QUADS batch in the particle vertex format, which matches the four vertices
			// per quad written by extraTriggersFacingQuad.
			buffer.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
		}

		@Override
		public void end(Tesselator tessellator) {
			try {
				tessellator.end();
			} finally {
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}
		}

		@Override
		public String toString() {
			return "extra_particle_tormentor_smoke_alpha";
		}
	};
	/**
	 * Null until extraTriggersSetFacing runs; render uses it to pick the drawing path.
	 */
	private Quaternionf extraTriggersFacing;

	@Override
	public void extraTriggersSetFacing(float yawDeg, float pitchDeg, float rollDeg) {
		// Converts the angles to radians and combines negated yaw, pitch and roll in JOML's Y-X-Z
		// order.
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-yawDeg), (float) Math.toRadians(pitchDeg), (float) Math.toRadians(rollDeg));
	}

	@Override
	public void render(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
		// Using age plus partialTicks makes the fade change smoothly between ticks, and setting
		// alpha here covers both drawing paths.
		this.alpha = extraTriggersParticleOpacity((double) this.age + partialTicks, this.lifetime);
		if (this.extraTriggersFacing != null) {
			// The back quad is built from a copy of the facing because rotateY mutates the
			// quaternion it is called on.
			extraTriggersFacingQuad(vertexConsumer, camera, this.extraTriggersFacing, partialTicks);
			// Second quad turned half a revolution so the particle is visible from behind
			extraTriggersFacingQuad(vertexConsumer, camera, new Quaternionf(this.extraTriggersFacing).rotateY((float) Math.PI), partialTicks);
		} else {
			super.render(vertexConsumer, camera, partialTicks);
		}
	}

	/**
	 * Emits one quad of half-width size centred on the interpolated, camera-relative position,
	 * with corners running right-bottom, right-top, left-top, left-bottom.
	 */
	private void extraTriggersFacingQuad(VertexConsumer buffer, Camera camera, Quaternionf rotation, float partialTicks) {
		Vec3 cameraPos = camera.getPosition();
		float x = (float) (Mth.lerp(partialTicks, this.xo, this.x) - cameraPos.x);
		float y = (float) (Mth.lerp(partialTicks, this.yo, this.y) - cameraPos.y);
		float z = (float) (Mth.lerp(partialTicks, this.zo, this.z) - cameraPos.z);

		float size = this.getQuadSize(partialTicks);
		int light = this.getLightColor(partialTicks);

		Vector3f corner = new Vector3f();

		for (int i = 0; i < 4; ++i) {
			boolean right = i < 2;
			boolean top = (i == 1 || i == 2);

			float cx = right ? 1.0F : -1.0F;
			float cy = top ? 1.0F : -1.0F;

			corner.set(cx, cy, 0F).rotate(rotation).mul(size).add(x, y, z);

			float u = right ? this.getU1() : this.getU0();
			float v = top ? this.getV0() : this.getV1();

			buffer.vertex(corner.x, corner.y, corner.z).uv(u, v).color(this.rCol, this.gCol, this.bCol, this.alpha).uv2(light).endVertex();
		}
	}

	// Fully opaque for the first 60% of the lifetime, then fades linearly to transparent
	private static float extraTriggersParticleOpacity(double age, double lifetime) {
		// Dividing by at least 1 avoids division by zero, and the clamp keeps p within 0 to 1 even
		// if age runs past lifetime.
		double p = Math.max(0.0, Math.min(1.0, age / Math.max(1.0, lifetime)));
		double start = 0.6;
		// For example, lifetime 40 and age 32 give p = 0.8, so u = (0.8 − 0.6) / 0.4 = 0.5 and
		// opacity 0.5; age 20 gives p = 0.5, u = 0 and full opacity.
		double u = (p >= 1.0) ? 1.0 : (p <= start ? 0.0 : (p - start) / (1.0 - start));
		return (float) (1.0 + -1.0 * u);
	}
}
