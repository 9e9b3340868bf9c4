/*
 * Creates a client-only red smoke particle. It lives 6 ticks, keeps its spawn velocity, collides
 * with blocks and draws with the opaque particle sheet. getLightColor always returns full
 * brightness, and both draw paths use that light value. The nested provider supplies the shared
 * sprite set. A facing set through extraTriggersSetFacing switches render from the base billboard
 * to two oriented quads built by extraTriggersFacingQuad.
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
public class SolidRedSmokeParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {

	public static SolidRedSmokeParticleProvider provider(SpriteSet spriteSet) {
		return new SolidRedSmokeParticleProvider(spriteSet);
	}

	public static class SolidRedSmokeParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public SolidRedSmokeParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle createParticle(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new SolidRedSmokeParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	private final SpriteSet spriteSet;

	protected SolidRedSmokeParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprite) {
		super(world, x, y, z);
		spriteSet = sprite;
		this.setSize(0.2f, 0.2f);
		// Scales the base quad size by 50, the same as the medium core.
		this.quadSize *= 50f;
		this.lifetime = 6;
		this.gravity = 0f;
		this.hasPhysics = true;
		this.xd = vx * 1.0;
		this.yd = vy * 1.0;
		this.zd = vz * 1.0;
		pickSprite(sprite);
	}

	// Full brightness regardless of surrounding light
	@Override
	public int getLightColor(float partialTick) {
		// The packed value holds sky light in its high 16 bits and block light in its low 16 bits,
		// so 240 in each half gives 15728880. extraTriggersFacingQuad reads it through
		// getLightColor, so the oriented quads glow too.
		return 240 << 16 | 240;
	}

	@Override
	public ParticleRenderType getRenderType() {
		// The opaque sheet draws without blending, so alpha has no visible effect here.
		return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
	}

	@Override
	public void tick() {
		super.tick();
	}

	private Quaternionf extraTriggersFacing;

	@Override
	public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
		// Stores a fresh quaternion for the facing. Until this is called the field is null and the
		// particle stays camera-facing.
		this.extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), (float) Math.toRadians(roll));
	}

	@Override
	public void render(VertexConsumer buffer, Camera renderInfo, float pticks) {
		// A non-null facing takes priority: the early return skips the base billboard draw for
		// this frame.
		if (this.extraTriggersFacing != null) {
			// Draw front and back faces so the oriented quad is visible from both sides
			extraTriggersFacingQuad(buffer, renderInfo, this.extraTriggersFacing, pticks);
			extraTriggersFacingQuad(buffer, renderInfo, new Quaternionf(this.extraTriggersFacing).rotateY(Mth.PI), pticks);
			return;
		}
		super.render(buffer, renderInfo, pticks);
	}

	private void extraTriggersFacingQuad(VertexConsumer vc, Camera camera, Quaternionf facing, float pt) {
		Vec3 vec3d = camera.getPosition();
		float x = (float) (net.minecraft.util.Mth.lerp(pt, this.xo, this.x) - vec3d.x());
		float y = (float) (net.minecraft.util.Mth.lerp(pt, this.yo, this.y) - vec3d.y());
		float z = (float) (net.minecraft.util.Mth.lerp(pt, this.zo, this.z) - vec3d.z());
		float radius = this.getQuadSize(pt);
		// This is the constant full-bright value from the override, not light sampled from the
		// world.
		int packedLight = this.getLightColor(pt);
		final Vector3f pos = new Vector3f();
		for (int i = 0; i < 4; i++) {
			final boolean left = i < 2;
			// Corners 1 and 2 are the top ones, and corners 0 and 1 are the +X ones. Together the
			// four indices trace the square's outline in order.
			final boolean top = i == 1 || i == 2;
			pos.set(left ? 1 : -1, top ? 1 : -1, 0).rotate(facing).mul(radius).add(x, y, z);
			final float u = left ? getU1() : getU0();
			final float v = top ? getV0() : getV1();
			// The calls must follow the PARTICLE format order: position, UV, colour, light, then
			// endVertex to commit the vertex.
			vc.vertex(pos.x, pos.y, pos.z)
					.uv(u, v)
					.color(this.rCol, this.gCol, this.bCol, this.alpha)
					.uv2(packedLight)
					.endVertex();
		}
	}

}
