/*
 * Client smoke particle whose provider builds each instance with a randomised lifetime, a very
 * large quad and additive blending. On every render call it first recomputes opacity from age. It
 * then either hands off to the host's camera-facing billboard or, once extraTriggersSetFacing has
 * stored a rotation, writes two quads of its own around that rotation. The shared static render
 * type sets blend and depth state in begin and restores it in end, so every particle of this class
 * is drawn in one batch under the same state.
 */
package net.lanvirel.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only smoke particle that fades out over its life with additive colour. It draws
 * camera-facing until extraTriggersSetFacing is called; after that it draws as a fixed two-sided
 * quad.
 */
@OnlyIn(Dist.CLIENT)
public class DeathSmokeParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	private final SpriteSet spriteSet;

	/**
	 * Wraps the sprite set in a new provider. The provider, not this method, builds the particles.
	 */
	public static DeathSmokeParticleProvider provider(SpriteSet spriteSet) {
		return new DeathSmokeParticleProvider(spriteSet);
	}

	/**
	 * Every particle this provider builds shares the one sprite set passed in at registration.
	 */
	public static class DeathSmokeParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public DeathSmokeParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle createParticle(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			// Position and velocity are passed through unchanged, and the particle type argument
			// is not read.
			return new DeathSmokeParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	protected DeathSmokeParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		// This sizes only the bounding box. The drawn size comes from quadSize on the next line.
		setSize(0, 0);
		// Scales the host's starting quadSize by 350. getQuadSize returns this value, and because
		// corners sit at ±1 the oriented quad is twice this wide.
		this.quadSize = this.quadSize * 350;
		// A lifetime of 40 shifted by nextInt(20) - 10; a draw of 5 gives 35. Math.max keeps the
		// result at least 1, which also keeps the opacity divisor positive.
		this.lifetime = Math.max(1, 40 + (this.random.nextInt(20) - (10)));
		// With zero gravity the host tick adds no downward pull, so vertical motion follows the
		// given vy.
		this.gravity = 0.0F;
		this.hasPhysics = true;
		this.xd = vx * 1;
		this.yd = vy * 1;
		this.zd = vz * 1;
		pickSprite(spriteSet);
	}

	/**
	 * Returns the shared additive type below, so the particle engine draws all these particles
	 * between its begin and end calls.
	 */
	public ParticleRenderType getRenderType() {
		return extraTriggersParticleBlend;
	}

	/**
	 * Movement, ageing and removal once age reaches lifetime all come from the host tick, and
	 * nothing is added here.
	 */
	@Override
	public void tick() {
		super.tick();
	}

	/**
	 * Every particle of this class returns this one static instance as its render type.
	 */
	private static final ParticleRenderType extraTriggersParticleBlend = new ParticleRenderType() {
		@Override
		public void begin(BufferBuilder builder, TextureManager manager) {
			// The depth test stays on so solid blocks in front still hide the smoke.
			RenderSystem.enableDepthTest();
			// Depth is tested but not written, so overlapping translucent smoke quads do not hide
			// one another.
			RenderSystem.depthMask(false);
			RenderSystem.enableBlend();
			// Binds the particle atlas, which is the texture that pickSprite's UVs refer to.
			RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
			// Colour is added on top of what is behind it (source × alpha + destination), so the
			// smoke brightens the scene rather than covering it. Alpha uses ONE and
			// ONE_MINUS_SRC_ALPHA.
			RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
			// Opens the builder for quads in the particle vertex format: position, uv, colour,
			// then light. That is the order extraTriggersFacingQuad writes.
			builder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
		}

		@Override
		public void end(Tesselator tesselator) {
			// The finally block restores the depth mask and default blend even if the draw throws,
			// so later rendering does not inherit the additive state.
			try {
				tesselator.end();
			} finally {
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}
		}

		@Override
		public String toString() {
			// The name given when this render type is printed.
			return "extra_particle_" + "death_smoke" + "_additive";
		}
	};

	// orientation set through ExtraOrientedParticle.Facing; null means camera-facing
	private org.joml.Quaternionf extraTriggersFacing;

	/**
	 * Stores a fixed orientation from angles in degrees. From then on, render draws the oriented
	 * pair of quads instead of the billboard, and a later call replaces the stored facing.
	 */
	@Override
	public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
		// yaw is negated before building the YXZ rotation
		this.extraTriggersFacing = new org.joml.Quaternionf().rotationYXZ((float)Math.toRadians(-yaw), (float)Math.toRadians(pitch), (float)Math.toRadians(roll));
	}

	/**
	 * The second quad is built from a copy of the facing because rotateY changes the quaternion in
	 * place. Rotating the field itself would flip the stored orientation on every frame.
	 */
	@Override
	public void render(com.mojang.blaze3d.vertex.VertexConsumer buffer, net.minecraft.client.Camera camera, float partialTicks) {
		// Opacity is set before the branch so the camera-facing path and the oriented path fade
		// alike.
		this.alpha = extraTriggersParticleOpacity((double) this.age + partialTicks, this.lifetime);
		// With no stored facing, the host billboard turns toward the camera and uses the alpha
		// just set.
		if (this.extraTriggersFacing == null) {
			super.render(buffer, camera, partialTicks);
			return;
		}
		// Render a fully oriented double-sided quad around the provided orientation
		extraTriggersFacingQuad(buffer, camera, this.extraTriggersFacing, partialTicks);
		// Render the back face by flipping 180 degrees on Y in local space
		extraTriggersFacingQuad(buffer, camera, new org.joml.Quaternionf(this.extraTriggersFacing).rotateY((float)Math.PI), partialTicks);
	}

	/**
	 * Emits one quad: unit corners are rotated by rot, scaled by the particle size, then moved to
	 * the interpolated position.
	 */
	private void extraTriggersFacingQuad(com.mojang.blaze3d.vertex.VertexConsumer buffer, net.minecraft.client.Camera camera, org.joml.Quaternionf rot, float partialTicks) {
		// The camera position is read here so that every corner can be written relative to it.
		net.minecraft.world.phys.Vec3 cam = camera.getPosition();
		// The position is made relative to the camera before the cast to float, so large world
		// coordinates keep their precision.
		float x = (float)(net.minecraft.util.Mth.lerp(partialTicks, this.xo, this.x) - cam.x);
		float y = (float)(net.minecraft.util.Mth.lerp(partialTicks, this.yo, this.y) - cam.y);
		float z = (float)(net.minecraft.util.Mth.lerp(partialTicks, this.zo, this.z) - cam.z);
		// getQuadSize gives the half-width, since the unit corners at ±1 span 2 × size.
		float size = this.getQuadSize(partialTicks);
		// Light is sampled once at the particle and shared by all four corners.
		int light = this.getLightColor(partialTicks);
		// The vectors are allocated on every call because rotate, mul and add change them in
		// place.
		org.joml.Vector3f[] verts = new org.joml.Vector3f[] {
				new org.joml.Vector3f(1, -1, 0),
				new org.joml.Vector3f(1, 1, 0),
				new org.joml.Vector3f(-1, 1, 0),
				new org.joml.Vector3f(-1, -1, 0)
		};
		for (int k = 0; k < 4; ++k) {
			org.joml.Vector3f v = verts[k];
			// The order matters: rotate the unit corner, then scale, then translate, so the quad
			// turns about its own centre. With identity rotation, size 0.5 and a relative position
			// of (2, 0, 0), corner (1, 1, 0) lands at (2.5, 0.5, 0).
			v.rotate(rot).mul(size).add(x, y, z);
			// Corners 0 and 1 (x = +1) share one u, and corners 1 and 2 (y = +1) share one v.
			// Reordering the corners without these tests would mirror the texture.
			float u = (k < 2) ? this.getU1() : this.getU0();
			float vv = (k == 1 || k == 2) ? this.getV0() : this.getV1();
			// Fields are written in the particle format's order: position, texture uv, colour with
			// the fade alpha, then packed light.
			buffer.vertex(v.x(), v.y(), v.z()).uv(u, vv).color(this.rCol, this.gCol, this.bCol, this.alpha).uv2(light).endVertex();
		}
	}

	// fully opaque until 60% of the lifetime, then fades linearly to transparent
	private static float extraTriggersParticleOpacity(double age, double maxAge) {
		// Age over lifetime is clamped to 0..1, and a lifetime below 1 is treated as 1.
		double normalizedAge = Math.max(0.0, Math.min(1.0, age / Math.max(1.0, maxAge)));
		// This is the fraction of lifetime held fully opaque, and lowering it starts the fade
		// earlier.
		double fadeStart = 0.60000000000000;
		double t;
		// There are three cases. At or past the end t is 1, up to fadeStart t is 0, and between
		// them t rises linearly from 0 to 1.
		if (normalizedAge >= 1.0)
			t = 1.0;
		else if (normalizedAge <= fadeStart)
			t = 0.0;
		else
			t = (normalizedAge - fadeStart) / (1.0 - fadeStart);
		// With a lifetime of 40, fading starts at age 24. At age 32 the normalised age is 0.8, t =
		// 0.2 / 0.4 = 0.5, and opacity is 0.5.
		return (float) (1.0 + -1.0 * t);
	}
}
