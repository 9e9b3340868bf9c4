/*
 * Client particle for a small sprite with a 0.2 by 0.2 hitbox that collides with blocks, falls
 * under gravity, lives 70 to 129 ticks and spins faster each tick. The provider creates each
 * particle with the shared sprite set. Each tick, the superclass moves the particle before roll
 * and the spin rate advance. Rendering uses the superclass billboard until extraTriggersSetFacing
 * stores a rotation. After that it draws two back-to-back quads in that fixed orientation.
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public class UrticateHairParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	private final SpriteSet spriteSet;
	private float angularVelocity;
	private float angularAcceleration;
	/**
	 * Null until extraTriggersSetFacing runs; render switches to the fixed-orientation quads once
	 * it is set.
	 */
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
		public Particle createParticle(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new UrticateHairParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	protected UrticateHairParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.setSize(0.2f, 0.2f);
		// Scales the superclass's default quad size by 6.
		this.quadSize *= 6;
		// The value is 100 plus (nextInt(60) - 30), held at 1 or more by Math.max.
		this.lifetime = Math.max(1, 100 + (this.random.nextInt(60) - 30));
		// A nonzero gravity makes super.tick pull the particle downward every tick.
		this.gravity = 0.3f;
		// With physics on, the 0.2 hitbox collides with blocks, so the particle stops on surfaces.
		this.hasPhysics = true;
		this.xd = vx * 1;
		this.yd = vy * 1;
		this.zd = vz * 1;
		this.angularVelocity = 0.1f;
		// The spin speeds up: after the first tick roll is 0.1 and the rate is 0.12; after the
		// second, roll is 0.22 and the rate is 0.14; after n ticks the rate is 0.1 + 0.02n.
		this.angularAcceleration = 0.02F;
		this.pickSprite(spriteSet);
	}

	@Override
	public ParticleRenderType getRenderType() {
		return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
	}

	@Override
	public void tick() {
		super.tick();
		// The old roll is saved before it changes so the billboard can interpolate between ticks;
		// the fixed-orientation quads do not use roll.
		this.oRoll = this.roll;
		this.roll += this.angularVelocity;
		this.angularVelocity += this.angularAcceleration;
	}

	@Override
	public void extraTriggersSetFacing(float yawDeg, float pitchDeg, float rollDeg) {
		// Angles go from degrees to radians, with yaw negated, and are combined in JOML's Y-X-Z
		// order.
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-yawDeg), (float) Math.toRadians(pitchDeg), (float) Math.toRadians(rollDeg));
	}

	/**
	 * The second quad is made from a copy of the facing because rotateY changes the quaternion in
	 * place.
	 */
	@Override
	public void render(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
		if (this.extraTriggersFacing != null) {
			extraTriggersFacingQuad(vertexConsumer, camera, this.extraTriggersFacing, partialTicks);
			// Second quad turned half a revolution so the particle is visible from behind
			extraTriggersFacingQuad(vertexConsumer, camera, new Quaternionf(this.extraTriggersFacing).rotateY((float) Math.PI), partialTicks);
		} else {
			super.render(vertexConsumer, camera, partialTicks);
		}
	}

	/**
	 * Writes a four-vertex quad around the position interpolated between ticks, relative to the
	 * camera, spanning 2 × size.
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

			// The unit corner is rotated and scaled before the centre offset is added, so the
			// offset is not rotated.
			corner.set(cx, cy, 0F).rotate(rotation).mul(size).add(x, y, z);

			float u = right ? this.getU1() : this.getU0();
			// Top corners use V0 and bottom corners V1, since texture V grows downward.
			float v = top ? this.getV0() : this.getV1();

			buffer.vertex(corner.x, corner.y, corner.z).uv(u, v).color(this.rCol, this.gCol, this.bCol, this.alpha).uv2(light).endVertex();
		}
	}
}
