/*
 * Client particle that draws a large sprite with a zero-size hitbox, drifts at its spawn velocity,
 * spins at a steady rate and lives 47 to 52 ticks. The nested provider is the factory that gives
 * each new particle the shared sprite set. Each tick the superclass moves and ages the particle,
 * and then roll advances. Rendering takes one of two paths. Until extraTriggersSetFacing stores a
 * fixed rotation, it draws the superclass camera-facing billboard. After that,
 * extraTriggersFacingQuad draws two back-to-back quads in that fixed orientation.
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
public class TormentSpirallingParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	private final SpriteSet spriteSet;
	private float angularVelocity;
	private float angularAcceleration;
	/**
	 * Null until extraTriggersSetFacing is called; render checks it to choose between the
	 * billboard and the fixed-orientation quads.
	 */
	private Quaternionf extraTriggersFacing;

	public static TormentSpirallingParticleProvider provider(SpriteSet spriteSet) {
		return new TormentSpirallingParticleProvider(spriteSet);
	}

	public static class TormentSpirallingParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public TormentSpirallingParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle createParticle(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new TormentSpirallingParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	protected TormentSpirallingParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		// A zero width and height give the particle a bounding box with no extent, however large
		// the sprite is drawn.
		this.setSize(0, 0);
		// Scales the quad size the superclass constructor chose, so the drawn sprite is 300 times
		// that default.
		this.quadSize *= 300;
		// The value is 50 plus (nextInt(6) - 3), and Math.max keeps it at least 1 whatever the
		// call returns.
		this.lifetime = Math.max(1, 50 + (this.random.nextInt(6) - 3));
		this.gravity = 0f;
		this.hasPhysics = true;
		this.xd = vx * 1;
		this.yd = vy * 1;
		this.zd = vz * 1;
		// Roll grows by 0.11 each tick, and because the angular acceleration is zero the spin rate
		// never changes.
		this.angularVelocity = 0.11F;
		this.angularAcceleration = 0F;
		this.pickSprite(spriteSet);
	}

	@Override
	public ParticleRenderType getRenderType() {
		return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
	}

	@Override
	public void tick() {
		// super.tick runs first, moving the particle, ageing it and removing it once its lifetime
		// runs out.
		super.tick();
		// Saving the previous roll before adding lets the billboard path interpolate between the
		// two values across partial ticks; extraTriggersFacingQuad never reads roll.
		this.oRoll = this.roll;
		this.roll += this.angularVelocity;
		this.angularVelocity += this.angularAcceleration;
	}

	@Override
	public void extraTriggersSetFacing(float yawDeg, float pitchDeg, float rollDeg) {
		// Converts degrees to radians and builds yaw (negated), pitch and roll in JOML's Y-X-Z
		// order; a yaw of 90 gives a turn of minus a quarter revolution about Y.
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-yawDeg), (float) Math.toRadians(pitchDeg), (float) Math.toRadians(rollDeg));
	}

	/**
	 * The second quad uses a copy of the stored rotation because JOML's rotateY changes the
	 * quaternion it is called on and would otherwise alter the stored facing.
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
	 * Emits one four-vertex quad centred on the particle's position, interpolated between the last
	 * and current tick and taken relative to the camera.
	 */
	private void extraTriggersFacingQuad(VertexConsumer buffer, Camera camera, Quaternionf rotation, float partialTicks) {
		Vec3 cameraPos = camera.getPosition();
		float x = (float) (Mth.lerp(partialTicks, this.xo, this.x) - cameraPos.x);
		float y = (float) (Mth.lerp(partialTicks, this.yo, this.y) - cameraPos.y);
		float z = (float) (Mth.lerp(partialTicks, this.zo, this.z) - cameraPos.z);

		// Corners sit at plus or minus one before scaling, so the quad is 2 × size across.
		float size = this.getQuadSize(partialTicks);
		int light = this.getLightColor(partialTicks);

		Vector3f corner = new Vector3f();

		// For i from 0 to 3 the corners run right-bottom, right-top, left-top, left-bottom,
		// tracing the outline in order as QUADS mode needs.
		for (int i = 0; i < 4; ++i) {
			boolean right = i < 2;
			boolean top = (i == 1 || i == 2);

			float cx = right ? 1.0F : -1.0F;
			float cy = top ? 1.0F : -1.0F;

			// The unit corner is rotated and scaled first; the translation to the camera-relative
			// centre must come last or the offset would be rotated too.
			corner.set(cx, cy, 0F).rotate(rotation).mul(size).add(x, y, z);

			float u = right ? this.getU1() : this.getU0();
			// Top corners take V0 and bottom corners take V1, because texture V grows downward.
			float v = top ? this.getV0() : this.getV1();

			buffer.vertex(corner.x, corner.y, corner.z).uv(u, v).color(this.rCol, this.gCol, this.bCol, this.alpha).uv2(light).endVertex();
		}
	}
}
