/*
 * Builds and draws a short-lived smoke particle. It either faces the camera like an ordinary
 * sprite or, once a facing is set, is drawn as a two-sided quad at that fixed angle. The nested
 * provider is what the particle engine calls to make each instance, handing over the sprite set.
 * All instances share one static render type that blends with depth writes off and turns them back
 * on after the batch. Calling extraTriggersSetFacing switches render from the inherited
 * camera-facing path to the custom quad path for the rest of the particle's life.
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

@OnlyIn(value = Dist.CLIENT)
public class HeavyGreenSmokeParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	private final SpriteSet spriteSet;

	/**
	 * Wraps the sprite set in a provider so it can be registered as the factory for this particle
	 * type.
	 */
	public static HeavyGreenSmokeParticleProvider provider(SpriteSet spriteSet) {
		return new HeavyGreenSmokeParticleProvider(spriteSet);
	}

	public static class HeavyGreenSmokeParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public HeavyGreenSmokeParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		/**
		 * The particle type argument is ignored, so every particle from this provider gets the
		 * same sprite set and settings.
		 */
		public Particle createParticle(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new HeavyGreenSmokeParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	protected HeavyGreenSmokeParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		// The collision box is 0.2 by 0.2, while the drawn quad is scaled separately below, so the
		// visible size can be much larger than what collides.
		this.setSize(0.2f, 0.2f);
		this.quadSize *= 10f;
		// Lives for 6 ticks before the inherited tick removes it.
		this.lifetime = 6;
		this.gravity = 0f;
		// With no gravity but physics on, it drifts only by the given velocity and stops against
		// blocks.
		this.hasPhysics = true;
		this.xd = vx * 1;
		this.yd = vy * 1;
		this.zd = vz * 1;
		// One sprite is picked from the set at creation and kept, since tick does not change it.
		this.pickSprite(spriteSet);
	}

	/**
	 * All instances return the same static type, so they are drawn in one batch between its begin
	 * and end.
	 */
	public ParticleRenderType getRenderType() {
		return extraTriggersParticleBlend;
	}

	public void tick() {
		super.tick();
	}

	private static final ParticleRenderType extraTriggersParticleBlend = new ParticleRenderType() {
		public void begin(BufferBuilder builder, TextureManager textureManager) {
			RenderSystem.enableDepthTest();
			// Depth testing stays on so blocks hide the smoke, but depth writes are off so
			// overlapping translucent quads do not cut each other out.
			RenderSystem.depthMask(false);
			RenderSystem.enableBlend();
			RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
			RenderSystem.defaultBlendFunc();
			builder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
		}

		public void end(Tesselator tesselator) {
			try {
				tesselator.end();
			} finally {
				// Runs even if drawing throws, so depth writes and the blend function are normal
				// again for whatever renders next.
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}
		}

		@Override
		public String toString() {
			// Text label for this render type when it is printed.
			return "extra_particle_heavy_green_smoke_alpha";
		}
	};
	/**
	 * Null until a facing is set, and render uses that to choose its path.
	 */
	private Quaternionf extraTriggersFacing;

	@Override
	public void extraTriggersSetFacing(float xRot, float yRot, float zRot) {
		// In JOML this turns by the negated first argument about Y, then the second about X, then
		// the third about Z, each converted from degrees.
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-xRot), (float) Math.toRadians(yRot), (float) Math.toRadians(zRot));
	}

	@Override
	public void render(VertexConsumer vertexConsumer, Camera camera, float tick) {
		if (extraTriggersFacing != null) {
			// Draw the quad a second time turned half a turn so it is visible from both sides
			extraTriggersFacingQuad(vertexConsumer, camera, extraTriggersFacing, tick);
			extraTriggersFacingQuad(vertexConsumer, camera, new Quaternionf(extraTriggersFacing).rotateY((float) Math.PI), tick);
		} else {
			// Without a facing, falls back to the inherited sprite that always faces the camera.
			super.render(vertexConsumer, camera, tick);
		}
	}

	/**
	 * Emits one quad of four vertices centred on the particle and turned by the given rotation.
	 */
	private void extraTriggersFacingQuad(VertexConsumer builder, Camera camera, Quaternionf quaternion, float partialTick) {
		Vec3 origin = camera.getPosition();
		// The position is blended between the last tick and this one, then made relative to the
		// camera. For example, yo 64, y 65 and partialTick 0.25 give 64.25 minus the camera y.
		float x = (float) (Mth.lerp(partialTick, this.xo, this.x) - origin.x());
		float y = (float) (Mth.lerp(partialTick, this.yo, this.y) - origin.y());
		float z = (float) (Mth.lerp(partialTick, this.zo, this.z) - origin.z());
		float size = this.getQuadSize(partialTick);
		int light = this.getLightColor(partialTick);
		Vector3f position = new Vector3f();
		// Corners go (1,-1), (1,1), (-1,1), (-1,-1): right bottom, right top, left top, then left
		// bottom, which keeps one winding order.
		for (int j = 0; j < 4; j++) {
			boolean rightFacing = j < 2;
			boolean topFacing = j == 1 || j == 2;
			position.set(rightFacing ? 1.0F : -1.0F, topFacing ? 1.0F : -1.0F, 0.0F);
			position.rotate(quaternion);
			// The unit square is scaled by size, so one side is twice the quad size, and is then
			// moved to the particle.
			position.mul(size).add(x, y, z);
			// Right corners take the sprite's right edge U1 and top corners its top edge V0, so
			// the texture is not mirrored.
			float u = rightFacing ? this.getU1() : this.getU0();
			float v = topFacing ? this.getV0() : this.getV1();
			builder.vertex(position.x(), position.y(), position.z()).uv(u, v).color(this.rCol, this.gCol, this.bCol, this.alpha).uv2(light).endVertex();
		}
	}
}
