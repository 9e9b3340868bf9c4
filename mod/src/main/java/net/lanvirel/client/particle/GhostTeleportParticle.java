/*
 * Builds and draws a large, translucent client particle that lives eight ticks. The nested
 * provider passes the spawn data to the constructor, which scales the quad up, disables gravity,
 * keeps block collision and picks one random sprite. tick only runs the base motion and aging.
 * Before extraTriggersSetFacing is called, render uses the parent's camera-facing quad; afterwards
 * it draws the sprite twice, back to back, at the stored orientation.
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
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public class GhostTeleportParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	public static GhostTeleportParticleProvider provider(SpriteSet spriteSet) {
		return new GhostTeleportParticleProvider(spriteSet);
	}
	private final SpriteSet spriteSet;

	protected GhostTeleportParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.setSize(0.2F, 0.2F);
		// Twenty times the base quad size, while the collision box from setSize stays 0.2 wide, so
		// the drawn sprite is much larger than the box that hits blocks.
		this.quadSize *= 20F;
		// Life span in ticks, compared with age by the base tick.
		this.lifetime = 8;
		this.gravity = 0.0F;// Gravity will no longer make the particle accelerate downwards.
		this.hasPhysics = true;

		this.xd = vx * 1D;
		this.yd = vy * 1D;
		this.zd = vz * 1D;
		this.pickSprite(this.spriteSet);
	}

	/**
	 * Translucent sheet, so the alpha written with each vertex blends with what lies behind.
	 */
	@Override
	public ParticleRenderType getRenderType() {
		// Translucent is more like a glass block, opaque is like a stone block.
		return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
	}

	@Override
	public void tick() {
		super.tick();
	}

	private Quaternionf extraTriggersFacing;
	@Override
	public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
		// Yaw is negated and all three angles are converted from degrees; the result replaces any
		// earlier facing.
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
			// Copy before rotateY, which changes its quaternion in place. A half turn about local
			// Y flips x and the corner order, so this copy shows the sprite to viewers behind the
			// plane.
			extraTriggersFacingQuad(vertexConsumer, camera, new org.joml.Quaternionf(extraTriggersFacing).rotateY((float) Math.PI), partialTicks);
		} else super.render(vertexConsumer, camera, partialTicks);
	}

	private void extraTriggersFacingQuad(VertexConsumer buffer, Camera camera, org.joml.Quaternionf quaternion, float pPartialTicks) {
		net.minecraft.world.phys.Vec3 vec3 = camera.getPosition();
		// The position is blended between ticks and has the camera position subtracted, because
		// vertices here are camera-relative.
		float posX = (float) (Mth.lerp(pPartialTicks, this.xo, this.x) - vec3.x());
		float posY = (float) (Mth.lerp(pPartialTicks, this.yo, this.y) - vec3.y());
		float posZ = (float) (Mth.lerp(pPartialTicks, this.zo, this.z) - vec3.z());
		float size = this.getQuadSize(pPartialTicks);
		// There is no light override in this class, so this is the base world-light lookup.
		int light = this.getLightColor(pPartialTicks);
		Vector3f position = new Vector3f();

		for (int j = 0; j < 4; ++j) {
			boolean right = j < 2;
			boolean top = j == 1 || j == 2;
			// The unit corner is rotated, scaled by size and moved to the particle, so size is
			// half the edge length.
			position.set(right ? 1f : -1f, top ? 1f : -1f, 0.0f).rotate(quaternion).mul(size).add(posX, posY, posZ);
			float u = right ? this.getU1() : this.getU0();
			float v = top ? this.getV0() : this.getV1();
			buffer.vertex(position.x, position.y, position.z).uv(u, v).color(this.rCol, this.gCol, this.bCol, this.alpha).uv2(light).endVertex();
		}
	}

	public static class GhostTeleportParticleProvider implements ParticleProvider<SimpleParticleType> {
		// an Object that is passed the sprites from the json and returns a Particle.
		private final SpriteSet spriteSet;

		public GhostTeleportParticleProvider(SpriteSet animatedSprite) {
			this.spriteSet = animatedSprite;
		}

		@Override
		public Particle createParticle(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z,
									   double xSpeed, double ySpeed, double zSpeed) {
			return new GhostTeleportParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}
}
