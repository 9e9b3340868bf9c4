/*
 * Builds and draws a tiny, full-bright, four-tick particle on the client. The nested provider
 * hands the spawn position and speed to the constructor, which shrinks the quad, halves the speed,
 * turns off gravity and block collision, and picks one random sprite. tick keeps only the base
 * motion and aging. render draws the parent's camera-facing quad until extraTriggersSetFacing
 * stores an orientation, then draws two back-to-back quads at it.
 */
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
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public class GlowSenseItemParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	public static GlowSenseItemParticleProvider provider(SpriteSet spriteSet) {
		return new GlowSenseItemParticleProvider(spriteSet);
	}
	private final SpriteSet spriteSet;

	protected GlowSenseItemParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.setSize(0.2F, 0.2F);
		// One fifth of the parent's base quad size.
		this.quadSize *= 0.2F;
		this.lifetime = 4;
		this.gravity = 0.0F;// Gravity will no longer make the particle accelerate downwards.
		// Without physics, the base move skips block collision, so the particle passes through
		// walls.
		this.hasPhysics = false;

		// Half the spawn speed: a speed of 0.4 starts the particle at 0.2 per tick, and the base
		// tick's damping then slows it further.
		this.xd = vx * 0.5;
		this.yd = vy * 0.5;
		this.zd = vz * 0.5;

		this.pickSprite(this.spriteSet);
	}

	@Override
	public int getLightColor(float partialTick) {
		// Full brightness on every path that asks for light, including the facing quads below.
		return LightTexture.FULL_BRIGHT;
	}

	@Override
	public ParticleRenderType getRenderType() {
		// Translucent is more like a glass block, opaque is like a stone block.
		return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
	}

	@Override
	public void tick() {
		super.tick();
	}

	private Quaternionf extraTriggersFacing;
	@Override
	public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
		// Converts degrees to radians with yaw negated; each call overwrites the previous facing.
		extraTriggersFacing = new org.joml.Quaternionf().rotationYXZ(
				(float) Math.toRadians(-yaw),
				(float) Math.toRadians(pitch),
				(float) Math.toRadians(roll)
		);
	}

	@Override
	public void render(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
		if (extraTriggersFacing != null) {
			// Draw the quad from both sides
			extraTriggersFacingQuad(vertexConsumer, camera, extraTriggersFacing, partialTicks);
			// Rotating a copy keeps the stored facing intact; the half turn about local Y flips
			// the winding, so the back of the plane is drawn too.
			extraTriggersFacingQuad(vertexConsumer, camera, new org.joml.Quaternionf(extraTriggersFacing).rotateY((float) Math.PI), partialTicks);
		} else super.render(vertexConsumer, camera, partialTicks);
	}

	private void extraTriggersFacingQuad(VertexConsumer buffer, Camera camera, org.joml.Quaternionf quaternion, float pPartialTicks) {
		net.minecraft.world.phys.Vec3 vec3 = camera.getPosition();
		// Camera-relative position, blended between the last and current tick.
		float posX = (float) (Mth.lerp(pPartialTicks, this.xo, this.x) - vec3.x());
		float posY = (float) (Mth.lerp(pPartialTicks, this.yo, this.y) - vec3.y());
		float posZ = (float) (Mth.lerp(pPartialTicks, this.zo, this.z) - vec3.z());
		float size = this.getQuadSize(pPartialTicks);
		int light = this.getLightColor(pPartialTicks);
		Vector3f position = new Vector3f();

		for (int j = 0; j < 4; ++j) {
			boolean right = j < 2;
			boolean top = j == 1 || j == 2;
			// For corner j, x is 1 when j < 2 and y is 1 when j is 1 or 2; the corner is rotated
			// and then scaled, so size is half the edge.
			position.set(right ? 1f : -1f, top ? 1f : -1f, 0.0f).rotate(quaternion).mul(size).add(posX, posY, posZ);
			float u = right ? this.getU1() : this.getU0();
			float v = top ? this.getV0() : this.getV1();
			buffer.vertex(position.x, position.y, position.z).uv(u, v).color(this.rCol, this.gCol, this.bCol, this.alpha).uv2(light).endVertex();
		}
	}

	public static class GlowSenseItemParticleProvider implements ParticleProvider<SimpleParticleType> {
		// an Object that is passed the sprites from the json and returns a Particle.
		private final SpriteSet spriteSet;

		public GlowSenseItemParticleProvider(SpriteSet animatedSprite) {
			this.spriteSet = animatedSprite;
		}

		@Override
		public Particle createParticle(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z,
									   double xSpeed, double ySpeed, double zSpeed) {
			// Each call returns a new particle built from this provider's sprite set.
			return new GlowSenseItemParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}
}
