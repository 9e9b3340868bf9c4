/*
 * Client smoke particle with a fixed eight-step life, drawn with ordinary alpha blending rather
 * than additive colour. The provider passes spawn position and velocity straight to the
 * constructor. On each frame, render recomputes alpha from age and then either uses the host's
 * camera-facing billboard or, after extraTriggersSetFacing has stored a rotation, writes a front
 * and a back quad itself. The static render type sets depth and blend state in begin and resets it
 * in end for the whole batch.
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
 * Fades out over the last part of its life. Once a facing is set, it draws as a fixed two-sided
 * plane.
 */
@OnlyIn(Dist.CLIENT)
public class HeavySmokeParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	private final SpriteSet spriteSet;

	/**
	 * Wraps the sprite set in a provider, and every particle that provider makes draws from that
	 * same set.
	 */
	public static HeavySmokeParticleProvider provider(SpriteSet spriteSet) {
		return new HeavySmokeParticleProvider(spriteSet);
	}

	public static class HeavySmokeParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public HeavySmokeParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		/**
		 * Spawn position and velocity pass through unchanged, and the particle type argument is
		 * not read.
		 */
		public Particle createParticle(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new HeavySmokeParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	protected HeavySmokeParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		// The bounding box is 0.2 on each side and is used for movement and collision, not for
		// drawing.
		this.setSize(0.2F, 0.2F);
		// The drawn half-width is 20 times the host's starting quadSize, and corners at ±1 make
		// the quad twice that wide.
		this.quadSize = this.quadSize * 20.0F;
		// This value is also the max age for the fade in extraTriggersParticleOpacity, so changing
		// it changes when fading starts.
		this.lifetime = 8;
		// With gravity at 0, the host tick adds no downward pull.
		this.gravity = 0.0F;
		// hasPhysics makes the host tick stop the particle against blocks, using the 0.2 box set
		// above.
		this.hasPhysics = true;
		this.xd = vx * 1.0D;
		this.yd = vy * 1.0D;
		this.zd = vz * 1.0D;

		// Picks one sprite from the set, and it stays for the whole life because tick never
		// changes it.
		this.pickSprite(this.spriteSet);
	}

	/**
	 * Returns the shared static type below, so all heavy smoke is drawn in one batch with the same
	 * state.
	 */
	public ParticleRenderType getRenderType() {
		return extraTriggersParticleBlend;
	}

	/**
	 * Only the host tick runs. It moves the particle, adds one to age and removes the particle
	 * once age reaches the lifetime of 8.
	 */
	public void tick() {
		super.tick();

	}

	private static final ParticleRenderType extraTriggersParticleBlend = new ParticleRenderType() {
		@SuppressWarnings("deprecation")
		public void begin(BufferBuilder bufferBuilder, TextureManager textureManager) {
			RenderSystem.enableDepthTest();
			// The depth test stays on so blocks still hide the smoke. Depth writes are off so
			// overlapping translucent sprites don't cut each other out.
			RenderSystem.depthMask(false);
			RenderSystem.enableBlend();
			RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
			// Standard source-alpha blending, so the smoke covers what is behind it in proportion
			// to its alpha.
			RenderSystem.defaultBlendFunc();
			bufferBuilder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
		}

		public void end(Tesselator tesselator) {
			// The finally block resets the depth mask and blend function even if drawing throws,
			// so later passes start from the defaults.
			try {
				tesselator.end();
			} finally {
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}
		}

		public String toString() {
			// The name given when this render type is printed.
			return "extra_particle_heavy_smoke_alpha";
		}
	};
	/**
	 * Null until extraTriggersSetFacing runs, and render chooses its path by this field alone.
	 */
	private Quaternionf extraTriggersFacing;

	@Override
	public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
		// Angles arrive in degrees and are applied in Y, X, Z order, with yaw negated first. Each
		// call replaces the stored rotation.
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), (float) Math.toRadians(roll));
	}

	@Override
	public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
		// Rewritten every frame before either path, so alpha follows age plus partialTicks,
		// whatever was set earlier.
		this.alpha = extraTriggersParticleOpacity((double) this.age + partialTicks, this.lifetime);
		// A stored facing draws two quads of its own, and otherwise the host billboard draws.
		if (this.extraTriggersFacing != null) {
			extraTriggersFacingQuad(buffer, camera, extraTriggersFacing, partialTicks);
			// rotateY works in place, so a copy keeps the stored facing. The half turn adds a back
			// face, so the plane shows from both sides.
			extraTriggersFacingQuad(buffer, camera, new Quaternionf(extraTriggersFacing).rotateY((float) Math.PI), partialTicks);
		} else {
			super.render(buffer, camera, partialTicks);
		}
	}

	/**
	 * Writes one quad of four vertices around the particle's interpolated, camera-relative
	 * position, rotated by quaternion and scaled by getQuadSize.
	 */
	private void extraTriggersFacingQuad(VertexConsumer buffer, Camera camera, Quaternionf quaternion, float partialTicks) {
		Vec3 cameraPos = camera.getPosition();
		// The camera position is subtracted in double before the cast to float, which keeps
		// precision far from the world origin.
		float x = (float) (Mth.lerp(partialTicks, this.xo, this.x) - cameraPos.x);
		float y = (float) (Mth.lerp(partialTicks, this.yo, this.y) - cameraPos.y);
		float z = (float) (Mth.lerp(partialTicks, this.zo, this.z) - cameraPos.z);
		float scale = getQuadSize(partialTicks);
		int light = getLightColor(partialTicks);
		// One vector is reused for all four corners, because set overwrites all three components
		// on each pass.
		Vector3f vertex = new Vector3f();

		// Corners run (1,-1), (1,1), (-1,1), (-1,-1), once around the square as QUADS mode
		// expects; any other order twists the quad.
		for (int j = 0; j < 4; ++j) {
			boolean right = j < 2;
			boolean top = j == 1 || j == 2;
			// The steps run rotate, then scale, then translate. With identity rotation, scale 2
			// and offset (0, 1, 0), corner (-1, 1, 0) ends at (-2, 3, 0).
			vertex.set(right ? 1.0f : -1.0f, top ? 1.0f : -1.0f, 0.0f).rotate(quaternion).mul(scale).add(x, y, z);
			// Right corners take u1 and top corners take v0, so with identity rotation the sprite
			// keeps the atlas orientation.
			float u = right ? this.getU1() : this.getU0();
			float v = top ? this.getV0() : this.getV1();
			// Fields are written in the particle format's order: position, uv, colour, then packed
			// light.
			buffer.vertex(vertex.x, vertex.y, vertex.z)
					.uv(u, v)
					.color(this.rCol, this.gCol, this.bCol, this.alpha)
					.uv2(light)
					.endVertex();
		}
	}

	/**
	 * Opacity stays at 1 until 60% of max age, then falls linearly to 0. With max age 8: age 4
	 * gives 1, age 6 gives 0.625, and age 8 or more gives 0. A max age below 1 counts as 1.
	 */
	private static float extraTriggersParticleOpacity(double entityAge, double entityMaxAge) {
		// Age divided by max age, clamped to the range 0..1.
		double progress = Math.max(0.0, Math.min(1.0, entityAge / Math.max(1.0, entityMaxAge)));
		double H = 0.6; // start fading at 60 percent of lifetime
		// A linear ramp from 0 at H to 1 at the end, and the first test makes any age at or past
		// max age give exactly 1.
		double remaining = (progress >= 1.0) ? 1.0 : (progress <= H ? 0.0 : (progress - H) / (1.0 - H));
		return (float) (1.0 + (-1.0) * remaining);
	}

}
